package com.talsatix.shared.clip

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// ClipVerify.kt — verification matcher.
//
// THE ALGORITHM:
//
//   1. capture side: a Capture of loudness levels + the ReferenceEnvelope
//   2. slide the capture's loudness shape across the reference at the
//      20ms envelope bin, around the candidate
//   3. the offset with the highest normalized cross-correlation wins; it is
//      ACCEPTED when NCC ≥ 0.6, and offsets within 60ms count as 0

private const val FLAT = 1e-9

/** Log loudness of an RMS value, scaled to 0..255. */
fun loudnessLevel(rms: Double): Double {
    // The FLAT floor keeps log10 finite for silence. Example: rms 0.1 is -20 dB, giving (40 / 60)
    // × 255 = 170; rms 0 gives 0.
    val db = 20 * log10(max(rms, FLAT))
    // -60..0 dBFS maps linearly onto 0..255, clamped
    return min(1.0, max(0.0, (db + 60) / 60)) * 255
}

/** The capture range around a candidate. */
fun captureSpec(startMs: Long, candidateMs: Long, windowMs: Long): CaptureSpec {
    // Capture begins 1 s before the candidate, never before 0, and the tap starts 100 ms later.
    // Example: start 5000, candidate 2000 gives from 6000 and tap 6100.
    val from = max(0L, startMs + candidateMs - 1000)
    val tapFrom = from + 100
    return CaptureSpec(
        candidateMs,
        from,
        tapFrom,
        tapFrom + windowMs
    )
}

/** JS `Math.round` — halves round toward +∞ (floor(x+0.5)). */
fun jsRound(x: Double): Long = floor(x + 0.5).toLong()

/** Slide the capture across the reference; return the best alignment or
 *  null. `candidateMs` in, ms out. */
fun align(
    capture: Capture,
    reference: ReferenceEnvelope,
    candidateMs: Long,
    searchMs: Long = ClipDrift.SEARCH_MS
): Alignment? {
    val MIN_BINS = 30.0
    val BIN_MS = 20
    val n = capture.levels.size
    if (n < MIN_BINS.toInt() || reference.levels.size < MIN_BINS.toInt()) return null
    // With the default 3000 ms this is 150 bins each side, so 301 offsets are tried.
    val searchBins = jsRound((searchMs.toDouble() / BIN_MS))
    val centre = jsRound(candidateMs.toDouble() / BIN_MS)
    // where the capture window sits inside the reference window
    val windowShift = jsRound(((capture.fromMs - reference.fromMs).toDouble() / BIN_MS))
    // The overlap must cover at least 30 bins and 60% of the capture. Example: 100 capture bins
    // need 60.
    val minOverlap = max(MIN_BINS, n * 0.6)
    var best: Alignment? = null
    var delta = centre - searchBins
    while (delta <= centre + searchBins) {
        // Capture bin i is compared with reference bin i + windowShift - delta.
        val r = nccAt(capture, reference, windowShift - delta, minOverlap)
        // Strict > keeps the lowest delta on ties. A flat -1 result can still win if nothing else
        // scores.
        if (r != null && (best == null || r > best.ncc)) {
            best = Alignment(delta * BIN_MS.toLong(), r)
        }
        delta++
    }
    return best
}

/** Normalized cross-correlation of the capture and reference levels over
 *  their overlap at base offset `base`; null when the overlap is shorter
 *  than `need`, -1 when either side is flat. */
fun nccAt(
    capture: Capture,
    reference: ReferenceEnvelope,
    base: Long,
    need: Double
): Double? {
    val n = capture.levels.size
    val from = max(0L, -base)
    val to = min(n.toLong(), reference.levels.size.toLong() - base)
    val len = (to - from).toInt()
    if (to <= from || len < need) return null
    var sx = 0.0
    var sy = 0.0
    for (i in from.toInt() until to.toInt()) {
        sx += capture.levels[i]
        // Masking with 0xff reads each reference level as 0..255, the same scale loudnessLevel
        // produces.
        sy += reference.levels[i + base.toInt()].toInt() and 0xff
    }
    val mx = sx / len
    val my = sy / len
    var sxy = 0.0
    var sxx = 0.0
    var syy = 0.0
    for (i in from.toInt() until to.toInt()) {
        val dx = capture.levels[i] - mx
        val dy = (reference.levels[i + base.toInt()].toInt() and 0xff) - my
        sxy += dx * dy
        sxx += dx * dx
        syy += dy * dy
    }
    // A flat side yields -1 rather than a NaN from dividing by zero, so it ranks below any real
    // correlation.
    return if (sxx > 1e-9 && syy > 1e-9) sxy / sqrt(sxx * syy) else -1.0
}

/** The resolved offset to apply, or null (UNVERIFIED — play candidate
 *  as-is). */
fun acceptedOffset(alignment: Alignment?): Long? {
    if (alignment == null) return null
    if (alignment.ncc < ClipDrift.ACCEPT) return null
    // Offsets within ±60 ms (three bins) count as already aligned. Example: 60 gives 0, 80 stays
    // 80.
    return if (abs(alignment.offsetMs) <= ClipDrift.EXACT_MS) 0L else alignment.offsetMs
}

/** NCC*1000 as an integer, floored at 0; -1 without a usable alignment. */
fun verifyScore(alignment: Alignment?): Int {
    if (alignment == null) return -1
    if (alignment.ncc.isNaN()) return -1
    // Negative correlation scores 0. Example: 0.8437 scores 844.
    return max(0, (alignment.ncc * 1000).roundToInt())
}

// ===== Decision: the clip-open state machine =====

// Decide how to open a clip. Pure: data in → one of three outcomes out.
fun clipDecision(durationMs: Long?, src: ClipSource, hasEnvelope: Boolean, dai: Boolean): Decision {
    val ref = src.refDurationMs
    // No envelope: the duration-gated seek-to-candidate path.
    if (!hasEnvelope) {
        return if (clipGate(durationMs, ref, src.seekMode, dai) == ClipGate.PLAY) {
            Decision.Play
        } else {
            // The delta is reported only when both durations are known and positive, otherwise 0.
            val deltaMs = if (durationMs != null && durationMs > 0 && ref != null && ref > 0) {
                durationMs - ref
            } else 0L
            Decision.Unresolved(deltaMs)
        }
    }

    // DAI streams get the wider 2000 ms window.
    val windowMs = if (dai) ClipDrift.DAI_WINDOW_MS else ClipDrift.WINDOW_MS

    // Reference known but present duration missing → verify against the
    // candidate directly.
    if (ref != null && ref > 0 && (durationMs == null || durationMs <= 0)) {
        // Without a present duration there is no delta to apply, so the only candidate base is 0
        // and the gate counts as passed.
        return Decision.Verify(
            candidates = candidatesFor(true, 0L, null, src.hints, windowMs),
            windowMs = windowMs, gatePassed = true, deltaMs = 0L
        )
    }

    // Both flags are always true here, since an envelope is known to exist at this point.
    return decide(DecisionInput(durationMs, ref, src.seekMode, true, true, src.hints, dai))
}
