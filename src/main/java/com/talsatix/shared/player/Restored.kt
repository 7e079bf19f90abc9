package com.talsatix.shared.player

/**
 * Positions are in milliseconds; durationMs, account and seekedMs may be absent, and seekedMs
 * defaults to null.
 */
data class Restored(
    val item: PlayableItem,
    val items: List<PlayableItem>,
    val index: Int,
    val positionMs: Long,
    val durationMs: Long?,
    val account: String?,
    val seekedMs: Long? = null,
)
