package com.talsatix.shared.player

/** State of the platform player, sampled at one instant. */
data class PlayerSnapshot(
    val items: List<SnapItem>,
    val index: Int,
    val state: SnapState,
    val playWhenReady: Boolean,
    val isPlaying: Boolean,
    val error: Boolean,
    val durationMs: Long?,
    val speed: Float,
    val speedAllowed: Boolean,
    val songArtwork: String? = null,
)
