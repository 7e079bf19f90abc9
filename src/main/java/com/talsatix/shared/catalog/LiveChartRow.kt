/*
 * Ranked chart entry; nullable fields default to null, plays and onAirNow to zero, isNew to false.
 */
package com.talsatix.shared.catalog

data class LiveChartRow(
    val rank: Int, val prevRank: Int? = null,
    val title: String, val artist: String, val artwork: String? = null,
    val songSlug: String? = null, val artistSlug: String? = null,
    val plays: Int = 0, val delta: Int? = null, val isNew: Boolean = false, val onAirNow: Int = 0,
)
