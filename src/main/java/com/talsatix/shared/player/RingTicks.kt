package com.talsatix.shared.player

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

const val RING_BARS = 84
private const val UP_RATE = 24f       // rise rate per second
private const val DOWN_RATE = 7f      // fall rate per second
private const val SETTLE = 0.001f
private const val IDLE_LEVEL = 0.05f   // the ring's resting level
private const val PEAK_LEVEL = 0.22f   // its loudest bar at full energy
private const val BLEND_FROM = 0.60f   // blend only above this lift
private const val CREST_SPAN = 0.22f   // crest width as a fraction of the ring

// Lap durations of the transport crest.
const val CREST_LAP_MS = 1600L
const val CREST_SLOW_LAP_MS = 3200L

// Per-bar target: a slow sine shimmer while active, the idle base otherwise.
fun ringTarget(i: Int, tMs: Long, active: Boolean): Float =
    if (active) 0.12f + 0.1f * abs(sin(tMs / 520.0 + i * 0.37)).toFloat() else IDLE_LEVEL

// Maps a 0..1 lift onto the idle→peak level range.
fun ringLevelOf(lift: Float): Float = IDLE_LEVEL + lift.coerceIn(0f, 1f) * (PEAK_LEVEL - IDLE_LEVEL)

// Frame step: per-bar lerp toward this frame's target (rise fast, fall gently).
// Mutates `levels`; returns whether another frame is needed.
fun stepRing(
    levels: FloatArray,
    tMs: Long,
    dtS: Float,
    active: Boolean,
    targets: FloatArray? = null,
): Boolean {
    var moving = false
    for (i in levels.indices) {
        // Supplied targets apply only while active and must cover every index of levels.
        val target = if (active && targets != null) targets[i] else ringTarget(i, tMs, active)
        val rate = if (target > levels[i]) UP_RATE else DOWN_RATE
        // The factor is capped at 1 so a long frame lands on the target instead of overshooting;
        // at dtS 0.05 a rise caps at 1, a fall moves 35%.
        levels[i] += (target - levels[i]) * minOf(1f, rate * dtS)
        if (abs(target - levels[i]) > SETTLE) moving = true
    }
    // While active the shimmer target keeps moving, so frames never stop.
    return active || moving
}

/**
 * Inverse of ringLevelOf: level 0.135 gives lift 0.5.
 */
fun ringLift(level: Float): Float = ((level - IDLE_LEVEL) / (PEAK_LEVEL - IDLE_LEVEL)).coerceIn(0f, 1f)

// Hann-weighted highlight of bar `i` for a crest sweeping the ring once per `lapMs`.
fun ringCrest(i: Int, bars: Int, tMs: Long, lapMs: Long, reverse: Boolean): Float {
    // The double modulo keeps the phase in 0..1 for negative tMs: -400 with a 1600 lap gives 0.75.
    val at = ((tMs % lapMs + lapMs) % lapMs).toFloat() / lapMs
    val head = if (reverse) 1f - at else at
    val raw = abs(i.toFloat() / bars - head)
    val d = minOf(raw, 1f - raw) // circular bar distance in [0, 0.5]
    // Bars farther than half the crest width get nothing; the cosine falls from 1 at the head to 0
    // here.
    if (d >= CREST_SPAN / 2f) return 0f
    return (0.5 * (1 + cos(2 * PI * d / CREST_SPAN))).toFloat()
}

// The ring level a bar shows under the crest: the idle base plus the scaled highlight.
fun ringCrestLevel(i: Int, bars: Int, tMs: Long, lapMs: Long, reverse: Boolean, amplitude: Float): Float =
    IDLE_LEVEL + ringCrest(i, bars, tMs, lapMs, reverse) * amplitude * (PEAK_LEVEL - IDLE_LEVEL)

// Bar length sweeps rest→peak by the level's lift.
fun ringLength(level: Float, restDp: Float, peakDp: Float): Float =
    restDp + (peakDp - restDp) * ringLift(level)

// Gradient blend: 0 up to BLEND_FROM lift, rising to 1 at full lift.
fun ringBlend(level: Float): Float {
    val lift = ((level - IDLE_LEVEL) / (PEAK_LEVEL - IDLE_LEVEL)).coerceIn(0f, 1f)
    // A lift of 0.8 gives blend 0.5.
    return ((lift - BLEND_FROM) / (1f - BLEND_FROM)).coerceIn(0f, 1f)
}

// Spectrum response time constants.
const val SPECTRUM_ATTACK_S = 0.030f
const val SPECTRUM_RELEASE_S = 0.250f
// Duration of the spectrum crossfade.
const val SPECTRUM_FADE_S = 0.300f
// A spectral bar never lands below this lift.
const val SPECTRUM_MIN_LIFT = 0.12f
const val SPECTRUM_LENGTH_FACTOR = 2.5f

// Frame step of the per-bar lifts — fixed-time exponential (the frame period
// varies; the response curve must not). Returns whether anything moved.
fun stepSpectrum(lifts: FloatArray, targets: FloatArray, dtS: Float): Boolean {
    // At dtS 0.016 attack is about 0.41 and release about 0.062 per frame.
    val attack = 1f - exp(-dtS / SPECTRUM_ATTACK_S)
    val release = 1f - exp(-dtS / SPECTRUM_RELEASE_S)
    var moving = false
    for (i in lifts.indices) {
        val target = targets[i]
        val step = if (target > lifts[i]) attack else release
        lifts[i] += (target - lifts[i]) * step
        if (abs(target - lifts[i]) > SETTLE) moving = true
    }
    return moving
}

// The crossfade's step, same fixed-time discipline: on → toward 1, off → 0.
fun stepSpectrumMix(mix: Float, on: Boolean, dtS: Float): Float {
    // Linear fade: a full swing takes 0.3 s whatever the frame rate.
    val step = dtS / SPECTRUM_FADE_S
    return if (on) minOf(1f, mix + step) else maxOf(0f, mix - step)
}

// Length of one bar in spectrum mode: the decorative length blended by `mix`
// toward the spectral length (lift floored at SPECTRUM_MIN_LIFT, up to maxDp).
fun ringSpectrumLength(
    level: Float,
    lift: Float,
    mix: Float,
    restDp: Float,
    peakDp: Float,
    maxDp: Float,
): Float {
    val decorative = ringLength(level, restDp, peakDp)
    if (mix <= 0f) return decorative
    // The floor applies before the clamp.
    val spectral = restDp + (maxDp - restDp) * maxOf(lift, SPECTRUM_MIN_LIFT).coerceIn(0f, 1f)
    return decorative + (spectral - decorative) * mix.coerceIn(0f, 1f)
}
