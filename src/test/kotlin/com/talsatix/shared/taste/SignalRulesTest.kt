/*
 * Checks the rules for taste signals. beatBody builds a request body, or null when the id is
 * local, the session id or dwell time is invalid, or the body would be too large. SignalGate
 * decides in a fixed order whether a signal may be sent: sign-in, reachability, a per-minute rate,
 * then a latch that classifySignal's result arms through record.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import kotlin.random.Random

class SignalRulesTest {
    @Test
    fun `a beat is not built for a local id, a bad sid or dwell, or an over-size body`() {
        val sid = newSid(Random(1))
        // A malformed impression string does not stop the body from being built.
        assertNotNull(beatBody(sid, PickKind.LIKE, "st-1", "bad imp!", 5, 3))
        // An rb: id counts as local and gets no body.
        assertNull(beatBody(sid, PickKind.LIKE, "rb:abc", null, 5, 3))
        assertNull(beatBody("short", PickKind.LIKE, "st-1", null, 5, 3))
        assertNull(beatBody(sid, PickKind.NOPE, "st-1", null, 5, MAX_DWELL_S + 1))
        // A 65-character id pushes the body over its size limit.
        assertNull(beatBody(sid, PickKind.NOPE, "x".repeat(65), null, 5, 1))
    }

    @Test
    fun `gate checks sign-in, reachability, rate, then the refused latch`() {
        var t = 0L
        // The gate reads time through this lambda, so the test steps t to open a new rate window.
        val gate = SignalGate { t }
        assertEquals(SkipReason.SIGNED_OUT, gate.check(false, Reachability.ONLINE))
        assertEquals(SkipReason.OFFLINE, gate.check(true, Reachability.DOWN))
        // Exactly MAX_SIGNALS_PER_MINUTE checks pass, and the next one is refused for RATE.
        repeat(MAX_SIGNALS_PER_MINUTE) { assertNull(gate.check(true, Reachability.ONLINE)) }
        assertEquals(SkipReason.RATE, gate.check(true, Reachability.ONLINE))
        // A new minute clears the rate count, so the only reason left to refuse is the latch that
        // the 422 arms.
        t = 60_000
        gate.record(classifySignal(SyncAnswer.Http(422, null, null, null, "")))
        assertEquals(SkipReason.LATCHED, gate.check(true, Reachability.ONLINE))
        assertEquals(SignalOutcome.DOWN, classifySignal(SyncAnswer.Http(429, null, null, null, "")))
        assertEquals(SignalOutcome.UNAUTHORIZED, classifySignal(SyncAnswer.Http(401, null, null, null, "")))
    }
}
