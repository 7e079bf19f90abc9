package com.talsatix.shared.player

import com.talsatix.shared.store.StoredPosition
import kotlin.ranges.coerceAtLeast

/**
 * The cold-start seek position: the resume position for [item], rewound by [smartRewindMs] of the pause
 * age when a stored, not completed position exists (no rewind otherwise).
 */
fun coldStartMs(item: PlayableItem, stored: StoredPosition?, nowWallMs: Long): Long? {
    // A completed position resumes without rewind.
    val rewind = if (stored != null && !stored.input.completed) {
        smartRewindMs(startPausedForMs(stored, nowWallMs))
    } else {
        0L
    }
    return resumeAtMs(item, stored, item.durationMs, rewind)
}

/**
 * A log line describing the cold-start rewind, or null when none applies: nothing stored, a completed
 * item, no start, a start outside 1 until the stored position, or no rewind for the pause age.
 */
fun startRewindLine(stored: StoredPosition?, startMs: Long?, nowWallMs: Long): String? {
    if (stored == null || stored.input.completed || startMs == null ||
        startMs !in 1 until stored.input.positionMs
    ) return null
    // The rewind already applied, as the distance from the stored position to the start.
    val rewind = stored.input.positionMs - startMs
    val pausedS = startPausedForMs(stored, nowWallMs) / 1000
    // The pause is truncated to whole seconds first, so 1999 ms is checked as 1000 ms.
    if (smartRewindMs(pausedS * 1000L) <= 0L) return null
    return "rewind source=START pausedS=$pausedS rewindMs=$rewind"
}

/**
 * How long the stored position has been paused. A record with no change stamp counts as paused at
 * least a day; a future stamp clamps to zero, never a negative pause.
 */
fun startPausedForMs(stored: StoredPosition, nowWallMs: Long): Long = if (stored.changedAtMs <= 0L) {
    // A stamp-less record counts the pause as now or one day, whichever is larger.
    nowWallMs.coerceAtLeast(DAY_MS)
} else {
    (nowWallMs - stored.changedAtMs).coerceAtLeast(0L)
}

private const val DAY_MS = 86_400_000L // one day, the minimum pause for a stamp-less record
