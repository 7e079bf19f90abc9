/*
 * Searches for the lag at which a clip's captured level envelope lines up with a reference.
 * probesFor plans NEAR, WIDE and COARSE probes, probeSpec maps each probe to a capture span,
 * alignProbe scores lags through nccAt, and acceptedProbe gates the match. confirmProbe,
 * needsConfirm, arbitrate and landed handle follow-up probes, disagreement between accepts, and
 * the capture's actual start.
 */
package com.talsatix.shared.clip

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Probes come out in priority order: NEAR, then WIDE, then COARSE steps alternating +i and -i, so
 * the cut to 17 at the end drops the farthest coarse steps first.
 */
fun probesFor(v: Decision.Verify, coarse: Boolean, startMs: Long, first: Long? = null): List<Probe> {
    val out = arrayListOf<Probe>()
    val candidates = listOfNotNull(first) + v.candidates
    for (c in candidates.distinct().take(ClipDrift.MAX_CANDIDATES)) out.add(Probe(c, v.windowMs, ClipDrift.SEARCH_MS, ClipDrift.ACCEPT, true, 5000L, SearchPass.NEAR))
    val wide = arrayListOf<Long>()
    // Skip wide candidates that lie within 10 s of one already queued.
    for (c in listOf<Long>(0L, v.deltaMs)) {
        if (!wide.any { abs(it - c) < 10_000L }) {
            wide.add(c)
            out.add(Probe(c, ClipDrift.WIDE_WINDOW_MS, ClipDrift.WIDE_SEARCH_MS, ClipDrift.ACCEPT, true, 5000L, SearchPass.WIDE))
        }
    }
    if (coarse) {
        var i = 1L
        while (i * ClipDrift.COARSE_STEP_MS <= ClipDrift.COARSE_MAX_MS) {
            for (sign in longArrayOf(1L, -1L)) {
                val c = sign * i * ClipDrift.COARSE_STEP_MS
                // Mirrors probeSpec's 1000 ms lead so that no coarse capture start is clamped at
                // zero; with startMs 3000, a candidate of -4000 gives -2000 and is skipped.
                if (startMs + c - 1000L >= 0L) out.add(Probe(c, ClipDrift.WIDE_WINDOW_MS, ClipDrift.WIDE_SEARCH_MS, ClipDrift.COARSE_ACCEPT, true, 5000L, SearchPass.COARSE))
            }
            i++
        }
    }
    return out.take(17)
}

/**
 * Example: startMs 10000 and confirmProbe(500), with its 2000 ms lead, give fromMs 8500, tap 8600
 * and end 8600 + 4000 + 5000 = 17600.
 */
fun probeSpec(startMs: Long, p: Probe): CaptureSpec {
    val lead = if (p.pass == SearchPass.CONFIRM) 2000L else 1000L
    val fromMs = max(0L, startMs + p.candidateMs - lead)
    val tapFromMs = fromMs + 100L
    return CaptureSpec(p.candidateMs, fromMs, tapFromMs, tapFromMs + p.windowMs + p.tailMs)
}

/**
 * Takes the upper middle element for even sizes, and 0.0 when the array is empty.
 */
private fun medianOf(sorted: DoubleArray): Double =
    if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2]

// Raises every level to at least 25 below the median.
private fun flooredCapture(levels: DoubleArray): DoubleArray {
    val floor = medianOf(levels.sortedArray()) - 25
    return DoubleArray(levels.size) { max(levels[it], floor) }
}

// Same flooring as for the capture, on unsigned byte levels.
private fun flooredReference(levels: ByteArray): ByteArray {
    val sorted = DoubleArray(levels.size) { (levels[it].toInt() and 0xFF).toDouble() }.also { it.sort() }
    val floor = medianOf(sorted) - 25
    // Rounding the floor up keeps it whole and never below the real floor; a negative floor leaves
    // every byte unchanged.
    return ByteArray(levels.size) { max(levels[it].toInt() and 0xFF, ceil(floor).toInt()).toByte() }
}

fun alignProbe(rawCapture: Capture, rawReference: ReferenceEnvelope, p: Probe): ProbeMatch? {
    val capture = Capture(rawCapture.fromMs, flooredCapture(rawCapture.levels))
    val reference = ReferenceEnvelope(rawReference.fromMs, flooredReference(rawReference.levels))
    val headN = min(capture.levels.size, (p.windowMs / ClipDrift.FRAME_MS).toInt())
    val head = Capture(capture.fromMs, capture.levels.copyOfRange(0, headN))
    if (headN < ClipDrift.MIN_FRAMES || reference.levels.size < ClipDrift.MIN_FRAMES) return null
    val frame = 20.0
    // Milliseconds become lag steps by dividing by 20; searchMs 1000 gives step 50, so 101 lags
    // are centred on the candidate.
    val step = jsRound(p.searchMs / frame)
    val centre = jsRound(p.candidateMs / frame)
    val baseShift = jsRound((head.fromMs - reference.fromMs) / frame)
    val minOverlap = max(ClipDrift.MIN_FRAMES.toDouble(), 0.6 * headN)

    val count = (2 * step + 1).toInt()
    val lags = LongArray(count)
    // NaN marks lags that nccAt could not score, so the second-best scan skips them.
    val nccs = DoubleArray(count) { Double.NaN }
    var best = -1
    for (i in 0 until count) {
        val s = centre - step + i
        lags[i] = s * ClipDrift.FRAME_MS
        val ncc = nccAt(head, reference, baseShift - s, minOverlap) ?: continue
        nccs[i] = ncc
        if (best < 0 || ncc > nccs[best]) best = i
    }
    if (best < 0) return null

    // Best score among lags more than 400 ms away from the winner.
    var second = -1.0
    for (i in 0 until count) {
        if (!nccs[i].isNaN() && abs(lags[i] - lags[best]) > ClipDrift.UNIQUE_GUARD_MS && nccs[i] > second) {
            second = nccs[i]
        }
    }

    // Checks the rest of the capture around the winning lag.
    var tailNcc = -1.0
    val tailN = capture.levels.size - headN
    // tailNcc stays -1.0 when the tail is shorter than TAIL_MIN_FRAMES or when no shift can be
    // scored.
    if (tailN >= ClipDrift.TAIL_MIN_FRAMES) {
        val tail = Capture(
            capture.fromMs + headN * ClipDrift.FRAME_MS,
            capture.levels.copyOfRange(headN, capture.levels.size),
        )
        val tailBaseShift = jsRound((tail.fromMs - reference.fromMs) / frame)
        val tailMinOverlap = 150.0
        val bestS = jsRound(lags[best] / frame)
        // 60 ms is 3 steps, so the tail is tried at 7 shifts around the winning lag.
        val lagSteps = jsRound(60L / frame)
        for (s in (bestS - lagSteps)..(bestS + lagSteps)) {
            val t = nccAt(tail, reference, tailBaseShift - s, tailMinOverlap) ?: continue
            if (t > tailNcc) tailNcc = t
        }
    }

    return ProbeMatch(lags[best], nccs[best], second, tailNcc)
}

/**
 * A match passes only with enough score, enough margin over second for unique probes, and enough
 * tail score; the negated >= checks also reject NaN, and small lags snap to 0.
 */
fun acceptedProbe(m: ProbeMatch?, p: Probe): Long? {
    if (m == null || m.ncc < p.accept) return null
    if (p.unique && !(m.ncc - m.second >= ClipDrift.UNIQUE_MARGIN)) return null
    if (!(m.tailNcc >= ClipDrift.TAIL_ACCEPT)) return null
    return if (abs(m.lagMs) <= ClipDrift.EXACT_MS) 0L else m.lagMs
}

fun needsConfirm(spec: CaptureSpec, startMs: Long, offsetMs: Long): Boolean {
    val target = startMs + offsetMs
    return target < spec.fromMs || target > spec.fromMs + 5000L
}

fun confirmProbe(offsetMs: Long): Probe =
    Probe(offsetMs, 4000L, ClipDrift.CONFIRM_SEARCH_MS, ClipDrift.ACCEPT, true, 5000L, SearchPass.CONFIRM)

fun nearIsFinal(v: Decision.Verify, p: Probe, offsetMs: Long): Boolean =
    v.gatePassed && p.pass == SearchPass.NEAR && p.candidateMs == 0L && offsetMs == 0L

/**
 * Returns null when there are no accepts or when any accept lies more than SAME_POSITION_MS from
 * the top scorer, so disagreeing probes give no answer.
 */
fun arbitrate(accepts: List<ProbeAccept>): ProbeAccept? {
    val best = accepts.maxByOrNull { it.score } ?: return null
    return if (accepts.all { abs(it.offsetMs - best.offsetMs) <= ClipDrift.SAME_POSITION_MS }) best else null
}

fun landed(firstMediaUs: Long?, spec: CaptureSpec): Boolean {
    if (firstMediaUs == null) return false
    // floorDiv rounds down, so -1500 µs becomes -2 ms rather than -1.
    val ms = Math.floorDiv(firstMediaUs, 1000L)
    return ms >= spec.fromMs - ClipDrift.LAND_EARLY_MS && ms <= spec.fromMs + ClipDrift.LAND_LATE_MS
}
