/*
 * Stores one second-order filter's five coefficients, already divided by a0, and builds high-pass
 * and peaking sections from frequency, Q and sample rate.
 */
package com.talsatix.shared.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

// Biquad IIR section coefficients. Coefficients are normalized (a0=1),
// derived from the "Audio EQ Cookbook" formulas.
class Biquad(
    val b0: Double, val b1: Double, val b2: Double, // feedforward
    val a1: Double, val a2: Double, // feedback (a0 normalized to 1)
) {
    /**
     * Evaluates the transfer function at e^(jw) as real and imaginary parts of numerator and
     * denominator; the squared-magnitude ratio times 10 gives dB, so a peaking section returns its
     * gainDb at its centre.
     */
    fun magnitudeDb(f: Double, sampleRate: Int): Double {
        val w = 2 * PI * f / sampleRate
        val nr = b0 + b1 * cos(w) + b2 * cos(2 * w)
        val ni = -(b1 * sin(w) + b2 * sin(2 * w))
        val dr = 1 + a1 * cos(w) + a2 * cos(2 * w)
        val di = -(a1 * sin(w) + a2 * sin(2 * w))
        return 10 * log10((nr * nr + ni * ni) / (dr * dr + di * di))
    }

    companion object {
        fun highpass(f: Double, q: Double, sr: Int): Biquad {
            val w = 2 * PI * f / sr; val alpha = sin(w) / (2 * q); val c = cos(w)
            val a0 = 1 + alpha
            return Biquad((1 + c) / 2 / a0, -(1 + c) / a0, (1 + c) / 2 / a0, -2 * c / a0, (1 - alpha) / a0)
        }
        fun peaking(f: Double, q: Double, gainDb: Double, sr: Int): Biquad {
            val a = 10.0.pow(gainDb / 40); val w = 2 * PI * f / sr
            val alpha = sin(w) / (2 * q); val c = cos(w); val a0 = 1 + alpha / a
            return Biquad((1 + alpha * a) / a0, -2 * c / a0, (1 - alpha * a) / a0, -2 * c / a0, (1 - alpha / a) / a0)
        }
    }
}
