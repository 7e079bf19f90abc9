/*
 * Holds carSearch's merged items, network status and not-found text.
 */
package com.talsatix.shared.car

data class CarSearchResult(
    val items: List<CarItem>,
    val networkMerged: Boolean,
    val empty: CarText?,
)
