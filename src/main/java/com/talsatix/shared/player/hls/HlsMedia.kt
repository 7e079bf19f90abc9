package com.talsatix.shared.player.hls

/** One media playlist snapshot. */
data class HlsMedia(
    val targetDurationMs: Long,
    val mediaSequence: Long,
    val segments: List<HlsSegment>,
    val endList: Boolean,
    val encrypted: Boolean,
)
