/*
 * Joins two DeckSide values under one sparkKey; equality compares all three properties.
 */
package com.talsatix.shared.taste

data class DeckPair(
    val sparkKey: String,
    val a: DeckSide,
    val b: DeckSide,
)
