package com.talsatix.shared.library

import com.talsatix.shared.store.PositionInput

/**
 * Completion-state rule (`positionMs > 0 && !completed && (duration unknown || position <
 * duration - FINISHED_MARGIN_MS)`).
 */
const val FINISHED_MARGIN_MS = 1_000L

fun inProgress(p: PositionInput): Boolean {
    if (p.completed || p.positionMs <= 0L) return false
    // With a missing or non-positive duration, any positive position counts.
    val duration = p.durationMs?.takeIf { it > 0L } ?: return true
    // A 60000 ms duration stays in progress below 59000 ms.
    return p.positionMs < duration - FINISHED_MARGIN_MS
}
