@file:JvmName("ClipDriftKt")

package com.talsatix.shared.clip

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/*
 * Verification planning for clip playback: DAI host recognition, the play/verify decision and
 * the candidate offsets to measure.
 */

private val DAI_HOSTS = Regex(
    "(^|[./])(megaphone\\.fm|art19\\.com|acast\\.com|omnycontent\\.com|adswizz\\.com)([/:?#]|$)",
    RegexOption.IGNORE_CASE,
)

/** DAI feed-host recognition on a request URL. */
fun daiClass(url: String): Boolean = DAI_HOSTS.containsMatchIn(url)

/**
 * The play/verify/unresolved decision for a clip.
 */
fun decide(input: DecisionInput): Decision {
    // Durations are known only when both are present and the reference is positive; otherwise the
    // delta is 0 and the gate counts as passed.
    val d = input.durationMs
    val ref = input.refDurationMs
    val known = d != null && ref != null && ref > 0
    val deltaMs = if (known) d!! - ref!! else 0L
    val gatePassed = if (known) sameCut(d!!, ref!!) else true
    // Verification is wanted when the duration gate fails, the seek mode is "estimate", or the
    // feed is DAI.
    val wantsVerify = !gatePassed || input.seekMode == "estimate" || input.dai
    if (!wantsVerify) return Decision.Play
    // Without both a graph and an envelope nothing can be measured, so a passed gate plays
    // unverified and a failed gate is unresolved with its delta.
    if (!(input.graphed && input.envelope)) {
        return if (gatePassed) Decision.Play else Decision.Unresolved(deltaMs)
    }
    val window = if (input.dai) ClipDrift.DAI_WINDOW_MS else ClipDrift.WINDOW_MS
    return Decision.Verify(
        candidates = candidatesFor(
            gatePassed = gatePassed,
            deltaMs = deltaMs,
            durationMs = if (known) d else null,
            hints = input.hints,
            windowMs = window,
        ),
        windowMs = window,
        gatePassed = gatePassed,
        deltaMs = deltaMs,
    )
}

/** The ≤ MAX_CANDIDATES offsets to measure, ordered, ±SAME_CANDIDATE_MS deduplicated. */
fun candidatesFor(
    gatePassed: Boolean,
    deltaMs: Long,
    durationMs: Long?,
    hints: List<ClipHint>,
    windowMs: Long,
): List<Long> {
    // Hints count only when their duration is within SAME_CANDIDATE_MS of the reported one. An
    // unknown duration uses no hints.
    val hinted =
        if (durationMs == null) emptyList()
        else hints.filter { abs(it.durationMs - durationMs) <= ClipDrift.SAME_CANDIDATE_MS }
            .map { it.offsetMs }
    // A passed gate tries zero first; a failed one tries the hints and the delta before zero.
    val ordered = if (gatePassed) listOf(0L) + hinted + deltaMs else hinted + deltaMs + 0L
    // Fetch budget per window. For example, 4000 / 1200 = 3 gives 3 candidates, and 4000 / 2000 =
    // 2 for DAI. The floor of 1 keeps one candidate even when a window exceeds the budget.
    val limit = max(1L, min(ClipDrift.MAX_CANDIDATES.toLong(), ClipDrift.BUDGET_MS / windowMs))
    val out = ArrayList<Long>()
    for (c in ordered) {
        // The earlier entry in priority order wins. For example, [0, 800, 2500] keeps 0 and 2500.
        if (out.any { abs(it - c) < ClipDrift.SAME_CANDIDATE_MS }) continue
        out.add(c)
        if (out.size >= limit) break
    }
    return out
}
