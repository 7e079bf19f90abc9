package com.talsatix.shared.player.hls

/** A media segment; [mapUri] is its init section URI, if any. */
data class HlsSegment(
    val seq: Long,
    val uri: String,
    val durationMs: Long,
    val discontinuity: Boolean,
    val mapUri: String?,
)
