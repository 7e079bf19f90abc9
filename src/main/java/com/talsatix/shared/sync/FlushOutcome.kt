package com.talsatix.shared.sync

/**
 * The result of one flush attempt.
 */
sealed interface FlushOutcome {
    /**
     * The queue was drained: [sent] entries were sent, and [rejected] carries any
     * rejected entries (empty when there were none).
     */
    data class Drained(
        val sent: Int,
        val rejected: List<RejectedEntry>,
    ) : FlushOutcome

    /**
     * The flush stopped for [reason]. The caller should wait [retryInMs] before
     * trying again. [sent] counts what was sent before the stop, and [rejected]
     * carries the rejected entries.
     */
    data class Stopped(
        val reason: StopReason,
        val retryInMs: Long,
        val sent: Int,
        val rejected: List<RejectedEntry>,
    ) : FlushOutcome

    /** A flush is not allowed yet; retry after [retryInMs]. */
    data class NotYet(val retryInMs: Long) : FlushOutcome

    /** Another flush was already running. */
    data object AlreadyRunning : FlushOutcome
}
