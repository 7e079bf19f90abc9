package com.talsatix.shared.clip

import kotlin.math.roundToLong

/**
 * The epsilon duration-check gate and the clip player's small rules.
 */

private const val GATE_MIN_MS = 1_000L
/**
 * The tolerance is the larger of 1 s and 0.2% of the reference, so a 600000 ms reference allows
 * 1200 ms and a 100000 ms one allows 1000 ms.
 */
private const val GATE_RATIO = 0.002

/** Whether a resolved transcript [durationMs] is the same cut as the API's [refDurationMs] (the epsilon gate). */
fun sameCut(durationMs: Long, refDurationMs: Long): Boolean =
    kotlin.math.abs(durationMs - refDurationMs) <= maxOf(GATE_MIN_MS.toDouble(), GATE_RATIO * refDurationMs)

/** Whether a clip can play, per the shared decision. */
fun clipGate(
    durationMs: Long?, refDurationMs: Long?,
    seekMode: String? = null,
    dai: Boolean = false,
): ClipGate {
    // A positive ref duration without a resolved duration stays unresolved.
    if (refDurationMs != null && refDurationMs > 0 && (durationMs == null || durationMs <= 0)) {
        return ClipGate.UNRESOLVED
    }
    val decision = decide(
        DecisionInput(durationMs, refDurationMs, seekMode, true, true, emptyList(), dai),
    )
    // Any decision other than Play reports UNRESOLVED.
    return if (decision is Decision.Play) ClipGate.PLAY else ClipGate.UNRESOLVED
}

/** The Around window start: the source centre, minus the lead, clamped within the episode. */
fun aroundMs(startMs: Long, deltaMs: Long, durationMs: Long?): Long {
    // With start 60000 and delta 30000, the centre is 75000 and the target 65000. A duration of
    // 70000 caps at 69000, so the result is 65000.
    val centre = startMs + deltaMs / 2.0
    val target = centre - AROUND_LEAD_MS
    // Without a duration there is no upper cap, and a target below zero clamps to 0.
    val cap = if (durationMs != null) maxOf(0L, durationMs - END_MARGIN_MS) else Long.MAX_VALUE
    return minOf(cap.toDouble(), maxOf(0.0, target)).roundToLong()
}

/** Segment progress, clamped to [0, 1]. */
fun clipProgress(positionMs: Long, startMs: Long, endMs: Long): Float =
    if (endMs <= startMs) 0f else ((positionMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)

/**
 * Whether to resume the main player after a clip: only when the held item is still current and it was
 * neither playing nor started during the clip.
 */
fun mainResume(
    heldId: String?,
    currentId: String?,
    playing: Boolean,
    startedDuringClip: Boolean,
): MainResume = when {
    heldId == null -> MainResume.NONE
    // A changed item is checked before play state, so it skips even when paused.
    currentId != heldId -> MainResume.SKIP_CHANGED
    !playing && !startedDuringClip -> MainResume.RESUME
    else -> MainResume.SKIP_PLAYING
}

/** The quote type size in sp by quote length. */
fun quoteStartSp(length: Int): Int = when {
    length <= SHORT_QUOTE -> 40
    length <= MID_QUOTE -> 34
    length <= LONG_QUOTE -> 28
    else -> 24
}

private const val AROUND_LEAD_MS = 10_000L
private const val END_MARGIN_MS = 1_000L

private const val SHORT_QUOTE = 48
private const val MID_QUOTE = 100
private const val LONG_QUOTE = 180
