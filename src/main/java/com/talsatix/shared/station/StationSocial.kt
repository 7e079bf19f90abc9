package com.talsatix.shared.station

/** A station's social-media profile link. */
data class StationSocial(
    val platform: String,
    val label: String?,
    val url: String,
)
