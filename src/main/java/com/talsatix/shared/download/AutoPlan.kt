package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem

/** A [planAuto] decision: which window episodes newly enter the queue (clamped
 *  to the cap and free space), which currently-saved items to recycle, and — when
 *  something was held back — the last reason. */
data class AutoPlan(
    val enqueue: List<PlayableItem>,
    val evict: List<String>,
    val held: AutoHeld,
)
