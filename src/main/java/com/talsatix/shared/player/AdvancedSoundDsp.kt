/*
 * Runs the optional Clear EQ, Even leveler and Mono blend on interleaved audio in place, and
 * meters the result. processPcm16 wraps process with 16-bit conversion, or copies straight through
 * when everything is off and settled. process walks the buffer in blocks: per frame it ramps in
 * the filter chain, per block it sets the leveler gain from the block peak, then per frame it
 * interpolates that gain, applies the ceiling and ramps Mono. Ramps, filter history, envelope,
 * gain and meter sums persist across calls, so one instance serves one continuous stream.
 */
package com.talsatix.shared.player

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

// Stages: Clear → Even → Mono
// Clear is a filter CHAIN: 90 Hz highpass (cuts wind and mic rumble), −2 dB at
// 300 Hz (softens boxiness), +4 dB at 3 kHz (presence). Even is one feedforward
// gain change, no multiband crossovers. Even releases over ~400 ms and blocks are 10 ms.
// Toggling Clear / Mono uses a 30 ms ramp.
class AdvancedSoundDsp(
    private val sampleRate: Int,
    private val channels: Int,
) {
    // One biquad per Clear stage per channel (direct-form-I state = [x1, x2, y1, y2]).
    private val stages = arrayOf(
        Biquad.highpass(CLEAR_HP_HZ, CLEAR_HP_Q, sampleRate),
        Biquad.peaking(CLEAR_MUD_HZ, CLEAR_Q, CLEAR_MUD_DB, sampleRate),
        Biquad.peaking(CLEAR_PRESENCE_HZ, CLEAR_Q, CLEAR_PRESENCE_DB, sampleRate),
    )
    /**
     * Indexed [channel][stage]; slots hold x1, x2, y1, y2, so each channel keeps its own filter
     * history between calls.
     */
    private val state = Array(channels) { Array(stages.size) { DoubleArray(4) } }

    /**
     * At 48000 Hz this gives 480 frames per Even block and 1440 per ramp; maxOf keeps both at
     * least 1, so dividing by them never hits zero.
     */
    private val blockFrames: Int = maxOf(1, sampleRate * BLOCK_MS / 1000)
    private val rampFrames: Int = maxOf(1, sampleRate * RAMP_MS / 1000)
    /**
     * 1 − e^(−10/400) ≈ 0.0247, so the envelope closes about 2.5% of its gap to a lower peak each
     * block.
     */
    private val releaseCoef = 1 - exp(-1.0 * BLOCK_MS / EVEN_RELEASE_MS)
    /**
     * 10^(3 × 0.01 / 20) ≈ 1.00346, which is at most 0.03 dB of gain growth per block, or 3 dB per
     * second.
     */
    private val riseFactor = 10.0.pow(EVEN_RISE_DB_PER_S * (BLOCK_MS / 1000.0) / 20)

    private var clearPos = 0 // 0..rampFrames: wet mix of the Clear EQ.
    private var monoPos = 0
    /**
     * Remembers Even's last state, so an on/off change is seen once and resets gain and envelope.
     */
    private var evenWasOn = false
    private var env = 0.0
    private var evenGain = 1.0
    private var gPrev = 1.0 // gain already applied, for per-sample interpolation.
    private var sumL = 0.0; private var sumR = 0.0
    private var meterFrames = 0L

    val gainDb: Double get() = 20 * log10(gPrev)

    fun resetFilters() {
        for (c in 0 until channels) for (s in stages.indices) state[c][s].fill(0.0)
    }

    /**
     * Jumps the ramps to their end points without waiting for audio, so the next process call
     * starts fully in or out with no fade.
     */
    fun snap(target: AdvancedSound) {
        clearPos = if (target.clear) rampFrames else 0
        monoPos = if (target.mono) rampFrames else 0
        if (target.even && !evenWasOn) evenWasOn = true
        if (!target.even && evenWasOn) { evenWasOn = false; evenGain = 1.0; env = 0.0 }
    }

    // Every ~2 s: one level reading per channel plus the current gain.
    // Resets the accumulator; null when not enough audio yet.
    fun takeMeter(): Meter? {
        // At 48000 Hz a reading needs 96000 frames; until then the sums keep growing.
        if (meterFrames < sampleRate.toLong() * METER_SECONDS) return null
        val l = toDb(kotlin.math.sqrt(sumL / meterFrames))
        val r = if (channels < 2) l else toDb(kotlin.math.sqrt(sumR / meterFrames))
        sumL = 0.0; sumR = 0.0; meterFrames = 0
        return Meter(l, r, gainDb)
    }

    /**
     * Floors silence and very low levels at −99 dB, avoiding log10 of zero.
     */
    private fun toDb(rms: Double) = if (rms <= 0) -99.0 else max(-99.0, 20 * log10(rms))

    // True while this stage is doing nothing and needs no state: every target off,
    // every ramp finished, gain settled at unity, Even off. Then processPcm16 skips
    // the DSP and copies the input bit-exact.
    private fun idle(t: AdvancedSound) =
        !t.even && !t.clear && !t.mono && clearPos == 0 && monoPos == 0 && gPrev == 1.0 && !evenWasOn

    // Processes a PCM16 buffer. Idle: a bit-exact copy with the meter still fed.
    // Otherwise converts to float, runs process and rounds back, clamped to 16 bits.
    fun processPcm16(input: ShortArray, out: ShortArray, frames: Int, target: AdvancedSound) {
        val n = frames * channels
        if (idle(target)) {
            input.copyInto(out, 0, 0, n)
            // Keep the meter fed while bypassed.
            for (i in 0 until frames) {
                val l = out[i * channels] / 32768.0; sumL += l * l
                if (channels > 1) { val r = out[i * channels + 1] / 32768.0; sumR += r * r }
            }
            meterFrames += frames
            return
        }
        val buf = FloatArray(n) { input[it] / 32768f }
        process(buf, frames, target)
        // Rounds and clamps, so overshoot past full scale saturates instead of wrapping.
        for (i in 0 until n) out[i] = (buf[i] * 32768f).roundToInt().coerceIn(-32768, 32767).toShort()
    }

    fun process(buf: FloatArray, frames: Int, target: AdvancedSound) {
        val ch = channels
        // The filters are not run while clearPos is 0, so their history is stale; zeroing it
        // before a fresh ramp avoids a burst from old state.
        if (target.clear && clearPos == 0) resetFilters() // clean filter state at each pass from zero
        if (target.even && !evenWasOn) { evenWasOn = true; evenGain = 1.0 } // enabling: start from unity gain
        if (!target.even && evenWasOn) { evenWasOn = false; evenGain = 1.0; env = 0.0 }

        var start = 0
        while (start < frames) {
            val n = minOf(blockFrames, frames - start)

            // --- Clear: filter chain blended in by the ramp. ---
            // p is this block's peak after Clear; Even decides its gain once per block.
            var p = 0.0
            for (f in start until start + n) {
                // EQ ramp position runs: 0 = dry path, rampFrames = full wet.
                clearPos = if (target.clear) minOf(rampFrames, clearPos + 1) else maxOf(0, clearPos - 1)
                val wet = clearPos / rampFrames.toDouble()
                for (c in 0 until ch) {
                    val idx = f * ch + c
                    // At clearPos 0 the sample is left untouched and the filters are not advanced.
                    if (clearPos > 0) {
                        val x = buf[idx].toDouble()
                        var y = x
                        val st = state[c]
                        for (s in stages.indices) {
                            val b = stages[s]; val z = st[s]
                            val o = b.b0 * y + b.b1 * z[0] + b.b2 * z[1] - b.a1 * z[2] - b.a2 * z[3]
                            z[1] = z[0]; z[0] = y; z[3] = z[2]; z[2] = o
                            y = o
                        }
                        // Linear dry/wet mix: at wet 0.5 the output sits halfway between input and
                        // filtered signal.
                        buf[idx] = (x + wet * (y - x)).toFloat()
                    }
                    p = max(p, abs(buf[idx].toDouble()))
                }
            }

            // --- Even: envelope follower → raw target gain → rise-limited gain. ---
            if (target.even && p >= EVEN_THRESHOLD) {
                // Instant attack: a louder peak replaces env at once; a quieter one pulls it down
                // by releaseCoef of the gap.
                env = if (p > env) p else env + (p - env) * releaseCoef
                // Example: env 0.35 gives 2.0; env 0.1 would give 7 but clamps to 4.0; env 0.9
                // gives about 0.78.
                val want = (EVEN_TARGET / env).coerceIn(EVEN_MIN_GAIN, EVEN_MAX_GAIN)
                // Cuts apply at once; boosts grow by at most riseFactor per block, so going from
                // 1.0 to 2.0 takes about 200 blocks, roughly 2 s.
                evenGain = if (want < evenGain) want else min(want, evenGain * riseFactor)
            }
            val gBlock = if (target.even) evenGain else 1.0
            // Mono with unity gain never raises the peak, so the ceiling is needed only when Even
            // or the EQ can add level.
            val ceilingOn = target.even || target.clear || clearPos > 0

            // Per-sample gain interpolation avoids stepped volume on long sustained notes.
            for (i in 0 until n) {
                val f = start + i
                // Ramps linearly from gPrev and lands exactly on gBlock at the last frame, which
                // is why gPrev takes gBlock after the block.
                var g = gPrev + (gBlock - gPrev) * (i + 1) / n
                if (ceilingOn) { // instant ceiling: no stepped clipping
                    var sp = 0.0
                    for (c in 0 until ch) sp = max(sp, abs(buf[f * ch + c].toDouble()))
                    // Example: a peak of 0.8 at gain 1.5 would reach 1.2, so the gain drops to
                    // 0.95 / 0.8 = 1.1875 for this frame only.
                    if (sp * g > CEILING) g = CEILING / sp
                }
                // --- Mono ramp (center blend). ---
                monoPos = if (target.mono) minOf(rampFrames, monoPos + 1) else maxOf(0, monoPos - 1)
                // The Mono blend applies only to exactly two channels; other layouts just take the
                // gain.
                if (ch == 2) {
                    var l = buf[f * 2] * g; var r = buf[f * 2 + 1] * g
                    if (monoPos > 0) {
                        // mw 1 puts both sides on their average; mw 0.5 moves each side halfway
                        // toward it.
                        val mw = monoPos / rampFrames.toDouble(); val m = (l + r) / 2
                        l += mw * (m - l); r += mw * (m - r)
                    }
                    buf[f * 2] = l.toFloat(); buf[f * 2 + 1] = r.toFloat()
                } else for (c in 0 until ch) buf[f * ch + c] = (buf[f * ch + c] * g).toFloat()
                // Meter after processing: reads what the listener hears.
                val ol = buf[f * ch].toDouble(); sumL += ol * ol
                if (ch > 1) { val orr = buf[f * ch + 1].toDouble(); sumR += orr * orr }
            }
            gPrev = gBlock
            meterFrames += n
            start += n
        }
    }
}

// Clear: a high-pass and two peaking EQs from the Audio EQ Cookbook formulas.
const val CLEAR_HP_HZ = 90.0     // high-pass cutoff (Hz)
/**
 * This Q gives the maximally flat high-pass, about −3 dB at the cutoff.
 */
const val CLEAR_HP_Q = 0.7071   // HP Q (Butterworth)
const val CLEAR_MUD_HZ = 300.0  // mud cut centre (Hz)
const val CLEAR_MUD_DB = -2.0   // mud cut depth (dB, negative = cut)
const val CLEAR_PRESENCE_HZ = 3000.0 // presence peak centre (Hz)
const val CLEAR_PRESENCE_DB = 4.0    // presence peak level (dB)
const val CLEAR_Q = 1.0         // peaking EQ bandwidth

// Even loudness leveler: feedforward peak envelope follower with instant attack and smoothed release.
const val EVEN_TARGET = 0.7    // target peak level (linear, 0–1)
const val EVEN_MIN_GAIN = 0.5  // maximum attenuation (linear)
const val EVEN_MAX_GAIN = 4.0  // maximum amplification (linear)
const val EVEN_THRESHOLD = 0.02 // gain holds below this level
const val EVEN_RELEASE_MS = 400.0  // normal gain release time (ms)
const val EVEN_RISE_DB_PER_S = 3.0 // maximum gain rise rate (dB per second)

/**
 * Applied per frame to the largest channel after gain, so output peaks stay at or below 0.95
 * whenever the ceiling is on.
 */
const val CEILING = 0.95       // hard output ceiling (headroom avoids clipping)
const val BLOCK_MS = 10       // gain update interval
const val RAMP_MS = 30        // parameter ramp duration (prevents zipper noise)
const val METER_SECONDS = 2   // audio needed per meter reading
