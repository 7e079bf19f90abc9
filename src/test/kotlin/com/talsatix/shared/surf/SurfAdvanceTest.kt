/*
 * Drives SurfAdvance through one timeline on the fake clock t. While a page is paused it keeps its
 * full budget. A playback error jumps to the warning phase, and when the warning runs out takeDue
 * yields the next page index once. A page without a next one ends instead of advancing, and
 * disabling the timer turns it off.
 */
package com.talsatix.shared.surf

import com.talsatix.shared.store.StoreClock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SurfAdvanceTest {
    private var t = 0L
    private val clock = object : StoreClock {
        override fun wallMs() = t
        override fun monotonicMs() = t
    }

    @Test
    fun `a pause holds the count, a failing item jumps to the warning, a last page ends`() {
        val a = SurfAdvance(clock)
        a.page(0, AdvanceKind.RADIO, hasNext = true, auto = false)
        a.playback(playing = false, buffering = false, error = false, ended = false)
        t = 60_000
        assertEquals(HoldReason.PAUSED, a.view().hold)
        // A minute has passed while paused, yet the full RADIO budget remains, so the countdown
        // does not run during a pause.
        assertEquals(AdvanceKind.RADIO.budgetMs, a.remainingMs())
        a.playback(playing = false, buffering = false, error = true, ended = false)
        assertEquals(AdvancePhase.WARNING, a.view().phase)
        t += ADVANCE_WARNING_MS
        assertEquals(AdvanceCause.ERROR, a.view().cause)
        assertEquals(1, a.takeDue())
        // takeDue hands out the due page only once; a second call finds nothing.
        assertNull(a.takeDue())
        a.page(1, AdvanceKind.RADIO, hasNext = false, auto = true)
        a.playback(playing = true, buffering = false, error = false, ended = false)
        // Once the whole budget is used up on a page with hasNext = false, the phase is END rather
        // than a move.
        t += AdvanceKind.RADIO.budgetMs
        assertEquals(AdvancePhase.END, a.view().phase)
        a.setEnabled(false)
        assertEquals(AdvancePhase.OFF, a.view().phase)
    }
}
