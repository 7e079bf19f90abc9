package com.talsatix.shared.taste

import com.talsatix.shared.sync.Reachability

import kotlin.collections.ArrayDeque

/** Checks in order: signed-out → offline → rate (10/min rolling) → refused-latch → send. */
class SignalGate(private val nowMs: () -> Long) {
    private val sent = ArrayDeque<Long>()
    private var latched = false

    fun check(signedIn: Boolean, reachability: Reachability): SkipReason? {
        if (!signedIn) return SkipReason.SIGNED_OUT
        if (reachability == Reachability.DOWN) return SkipReason.OFFLINE
        val now = nowMs()
        // Drops stamps at least 60 s old; a send stamped at 0 frees its slot at 60000.
        while (sent.isNotEmpty() && now - sent.first() >= RATE_WINDOW_MS) sent.removeFirst()
        if (sent.size >= MAX_SIGNALS_PER_MINUTE) return SkipReason.RATE
        if (latched) return SkipReason.LATCHED
        // Only checks that pass get stamped, so skipped signals never use up the rate window.
        sent.addLast(now)
        return null
    }

    /** A REFUSED outcome latches this gate off for good. */
    fun record(outcome: SignalOutcome) {
        if (outcome == SignalOutcome.REFUSED) latched = true
    }
}
