/*
 * Keyed song entry; artwork and slugs default to null, stationCount to zero.
 */
package com.talsatix.shared.catalog

data class LiveSong(
    val key: String, val title: String, val artist: String, val artwork: String? = null,
    val songSlug: String? = null, val artistSlug: String? = null, val stationCount: Int = 0,
)
