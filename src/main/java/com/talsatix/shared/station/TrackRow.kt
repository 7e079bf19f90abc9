package com.talsatix.shared.station

/** One track row. */
data class TrackRow(
    val title: String,
    val artist: String? = null,
    val artwork: String? = null,
    val songSlug: String? = null,
    val artistSlug: String? = null,
    val videoId: String? = null,
)
