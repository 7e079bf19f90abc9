/*
 * Immutable side of a DeckPair: key, name, image (may be null) and rank.
 */
package com.talsatix.shared.taste

data class DeckSide(
    val key: String,
    val name: String,
    val image: String?,
    val rank: Int,
)
