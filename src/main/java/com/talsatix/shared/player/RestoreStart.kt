package com.talsatix.shared.player

/**
 * What a restore hands the caller to prime: the items, the index to start at
 * and an optional start position ([startMs] null to begin at 0).
 */
data class RestoreStart(
    val items: List<PlayableItem>,
    val index: Int,
    val startMs: Long?,
)
