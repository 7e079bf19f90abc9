package com.talsatix.shared.sync

import kotlin.random.Random

/**
 * The backoff shape of the sync layer: a 5s floor, a 300s cap, uniform jitter
 * across the whole window, and the server's retry-after honored (clamped) when
 * it asked.
 */
internal object Backoff {
    /** The floor: no delay is shorter than this. */
    public const val FLOOR_MS: Long = 5_000

    /** The cap on the jitter ceiling. */
    public const val CAP_MS: Long = 300_000

    /** Retry-after beyond this is clamped. */
    public const val RETRY_AFTER_CAP_SECONDS: Long = 3_600

    /**
     * The jitter ceiling for the [failures]-th consecutive failure (1-based),
     * capped at [CAP_MS]. Large counts return the cap directly so the shift
     * never runs past the width of a Long.
     */
    public fun ceilingMs(failures: Int): Long {
        require(failures >= 1) { "the first failure is 1" }
        // 5,000 shl 6 is 320,000, already over the cap, so from 6 on the cap applies. Up to 5:
        // 10,000, 20,000, 40,000, 80,000 and 160,000 ms.
        if (failures >= 6) return CAP_MS
        return minOf(CAP_MS, FLOOR_MS shl failures)
    }

    /**
     * How long to wait before retrying after [failures] consecutive failures.
     * Never below [FLOOR_MS]; when the server asked for a wait, jitter is
     * added on top of it.
     */
    public fun delayMs(
        failures: Int,
        retryAfterSeconds: Long?,
        random: Random,
    ): Long {
        val ceiling = ceilingMs(failures)
        return if (retryAfterSeconds == null) {
            // uniform jitter across the whole window, from the floor up
            random.nextLong(FLOOR_MS, ceiling + 1)
        } else {
            // Clamped before multiplying, so the result is at most 3,600,000 ms and cannot
            // overflow.
            val asked = minOf(retryAfterSeconds, RETRY_AFTER_CAP_SECONDS) * 1_000
            val floor = maxOf(asked, FLOOR_MS)
            // The ceiling is at least 10,000, so the jitter range is never empty. With retry-after
            // 2, the floor is 5,000.
            floor + random.nextLong(0, ceiling - FLOOR_MS + 1)
        }
    }

    /**
     * Parse a retry-after header as whole seconds: after trimming, only a run
     * of ASCII digits is honored. Anything else, or a number too large for a
     * Long, gives null.
     */
    public fun parseRetryAfter(header: String?): Long? {
        val text = header?.trim() ?: return null
        if (text.isEmpty()) return null
        // Rejects signs, decimals and HTTP dates. toLongOrNull still returns null on overflow.
        if (!text.all { it in '0'..'9' }) return null
        return text.toLongOrNull()
    }
}
