package com.talsatix.shared.catalog

/** One tile on the Live tab's world view. */
data class LiveWorldTile(
    val type: String,
    val label: String,
    val countryCode: String? = null,
    val countryPath: String? = null,
    val genreSlug: String? = null,
    val stationCount: Int = 0,
    val top: LiveSong,
    val countryId: String? = null,
)
