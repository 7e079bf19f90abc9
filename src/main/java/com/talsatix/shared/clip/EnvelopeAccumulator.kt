package com.talsatix.shared.clip

import com.talsatix.shared.store.newStoreLock
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Thread-safe accumulator of per-20 ms-bin signal power over the tap
 * window [tapFromMs, tapToMs].
 */
class EnvelopeAccumulator(
    val tapFromMs: Long,
    val tapToMs: Long,
) {
    private val lock = newStoreLock()
    /**
     * floorDiv keeps negative times on the correct bin. Example: -10 ms falls in bin -1, not 0.
     */
    private val firstBin = tapFromMs.floorDiv(ClipDrift.FRAME_MS)
    // lastBin never precedes firstBin, so size ≥ 1
    private val lastBin = maxOf(firstBin, tapToMs.floorDiv(ClipDrift.FRAME_MS))
    // memory bounded at MAX_BINS bins
    private val size = min(lastBin - firstBin + 1, MAX_BINS.toLong()).toInt()
    private val sumSq = DoubleArray(size)
    private val counts = IntArray(size)
    private var rate = 0
    private var first: Long? = null
    // end of the latest consumed audio, in µs
    private var lastEndUs = Long.MIN_VALUE

    /** True once the accumulator has seen audio at/after the window end. */
    val done: Boolean get() = lock.withLock { first != null && lastEndUs >= tapToMs * 1000 }

    /** Media µs of the first consumed sample, or null before any audio. */
    val firstMediaUs: Long? get() = lock.withLock { first }

    /**
     * Adds consumed mono frames. `mediaUs` is the media time at mono[0];
     * each sample is binned by its own media time, non-finite samples and
     * samples outside the window are dropped. Calls with a sample rate
     * outside (0, MAX_RATE] are ignored.
     */
    fun add(mediaUs: Long, mono: FloatArray, count: Int, sampleRate: Int) {
        // This check runs before the lock, so a rejected call never sets first or rate.
        if (sampleRate <= 0 || sampleRate > MAX_RATE) return
        lock.withLock {
            // first is set by the first accepted call even when it carries no samples.
            if (first == null) first = mediaUs
            rate = sampleRate
            val n = minOf(count, mono.size)
            if (n <= 0) return@withLock
            // Example: 480 samples at 48000 Hz end 10,000 µs after mediaUs. done compares this end
            // against tapToMs in µs.
            lastEndUs = maxOf(lastEndUs, mediaUs + n * 1_000_000L / sampleRate)
            val bin = 20_000L * sampleRate
            for (i in 0 until n) {
                val s = mono[i].toDouble()
                if (!s.isFinite()) continue
                // Times are scaled by the sample rate so binning stays integer with no per-sample
                // rounding. Example: at 48000 Hz one bin spans 960,000,000 scaled units.
                val idx = (mediaUs * sampleRate + i * 1_000_000L).floorDiv(bin) - firstBin
                if (idx < 0 || idx >= size) continue
                sumSq[idx.toInt()] += s * s
                counts[idx.toInt()]++
            }
        }
    }

    /** Return the loudness levels of the longest run of covered bins, or
        null (unverifiable). Non-destructive: the accumulator keeps its
        samples. */
    fun capture(): Capture? {
        return lock.withLock {
            if (rate <= 0) return@withLock null
            // A bin must hold ≥ 90% of the samples of its 20 ms span to
            // count as covered.
            val need = rate * 0.02 * 0.9
            // longest run of covered bins
            var bestStart = -1
            var bestLen = 0
            var runStart = -1
            // The loop runs one past the end as a sentinel, closing a run that reaches the last
            // bin.
            for (i in 0..size) {
                val full = i < size && counts[i] > 0 && counts[i] >= need
                if (full) {
                    if (runStart < 0) runStart = i
                } else if (runStart >= 0) {
                    // Strict > keeps the earliest of equally long runs.
                    if (i - runStart > bestLen) {
                        bestLen = i - runStart
                        bestStart = runStart
                    }
                    runStart = -1
                }
            }
            // Thirty bins is 600 ms, matching the minimum that align requires.
            if (bestLen < ClipDrift.MIN_FRAMES) return@withLock null
            val fromMs = (firstBin + bestStart) * ClipDrift.FRAME_MS

            val levels = DoubleArray(bestLen)
            for (i in 0 until bestLen) {
                // Every bin in the run has counts ≥ need > 0, so the division is never by zero.
                val rms = sqrt(sumSq[bestStart + i] / counts[bestStart + i])
                levels[i] = loudnessLevel(rms)
            }
            Capture(fromMs, levels)
        }
    }

    private companion object {
        const val MAX_RATE = 384000

        /**
         * At 1000 bins (20 s), samples past the cap are dropped by the idx >= size check.
         */
        const val MAX_BINS = 1000
    }
}
