package com.talsatix.shared.player

/** One read the scheduler makes of the player — item + live clocks, or null when idle. */
class Reading(
    val item: PlayableItem,
    val positionMs: Long,
    val durationMs: Long?,
)
