/*
 * Carries an optional delay and a LiveStatus, with attempt and elapsed-time counters that default
 * to zero.
 */
package com.talsatix.shared.player

data class RetryDecision(
    val delayMs: Long?,
    val status: LiveStatus,
    val attempt: Int = 0,
    val elapsedMs: Long = 0L,
)
