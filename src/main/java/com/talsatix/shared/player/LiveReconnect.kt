package com.talsatix.shared.player

/**
 * Reconnect tunables — pure + testable.
 *
 * The ramp is 1, 2, 4, then capped at [CAP_MS]. After [GIVE_UP_AFTER_MS] of continuous failure
 * the policy gives up to the unreachable state.
 */
object LiveReconnect {
    /** Delay (ms) before reconnect attempt [attempt] (1-based): 1s, 2s, 4s, then CAP_MS. No jitter. */
    fun baseDelayMs(attempt: Int): Long = when {
        // Attempts of zero or below also get the first step.
        attempt <= 1 -> 1_000L
        attempt == 2 -> 2_000L
        attempt == 3 -> 4_000L
        else -> CAP_MS
    }

    /**
     * Attempt 4 onward waits 5 s, so the ramp is 1, 2, 4, 5, 5, …
     */
    const val CAP_MS = 5_000L

    /** A single "reconnecting" streak ends only after real playback held this long. */
    const val STREAK_ENDS_AFTER_PLAYED_MS = 30_000L

    /** Not every failure is worth retrying. [StreamFailure.NETWORK], [StreamFailure.TIMEOUT] and
     *  [StreamFailure.HTTP_RETRYABLE] retry; every other failure does not. */
    fun isRetryable(f: StreamFailure): Boolean =
        f == StreamFailure.NETWORK || f == StreamFailure.TIMEOUT || f == StreamFailure.HTTP_RETRYABLE

    const val GIVE_UP_AFTER_MS = 300_000L // 5 min continuous failure → unreachable
}

/** Classify a flattened failure into a [StreamFailure]. Cleartext refusal is pinned early; an explicit
 *  HTTP status is authoritative otherwise; an undecodable response (wrong content type or unparseable
 *  stream) is a playability verdict; no status means a transport failure, distinguished by timeout
 *  vs I/O. */
fun classifyStreamError(f: StreamErrorFacts): StreamFailure {
    val status = f.httpStatus
    return when {
        // Checked before the status, so a cleartext refusal wins even when a status was recorded.
        f.cleartextRefused -> StreamFailure.CLEARTEXT_REFUSED
        status != null ->
            if (status == 408 || status == 425 || status == 429 || status in 500..599) StreamFailure.HTTP_RETRYABLE
            else StreamFailure.HTTP_FATAL
        // Only reached without a status, and it outranks timeout and I/O flags.
        f.badContentType || f.parser -> StreamFailure.UNSUPPORTED
        f.timeout -> StreamFailure.TIMEOUT
        f.io -> StreamFailure.NETWORK
        else -> StreamFailure.OTHER
    }
}
