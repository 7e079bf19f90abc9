/*
 * Checks the now-playing card pacer and the widget snapshot codec. NowCardPacer takes each new
 * card through offer and the clock, starts on the first one and ignores changes to position alone.
 * It defers other changes to a throttled time that due() later flushes, and it ends the card once
 * a pause has lasted too long. WidgetJson round-trips a snapshot and answers null for another
 * version or a malformed tile.
 */
package com.talsatix.shared.widget

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WidgetRulesTest {
    private val card = NowCard("ep:1", "episode", "One", null, true, false, null, 1_000, 10_000, 60_000)

    @Test
    fun `pacer starts, throttles one item, flushes when due, ends after a long pause`() {
        var t = 10_000L
        val p = NowCardPacer({ t })
        assertEquals(PaceDecision.Start(card), p.offer(card))
        // A card differing only in positionMs yields None.
        assertEquals(PaceDecision.None, p.offer(card.copy(positionMs = 5)))
        t = 11_000
        // A change at 11000 is deferred to 12000, the earliest next update time.
        assertEquals(PaceDecision.Defer(12_000), p.offer(card.copy(title = "One b")))
        // A further change while deferred is absorbed, and due() sends only the latest title, "One
        // c".
        assertEquals(PaceDecision.None, p.offer(card.copy(title = "One c")))
        t = 12_000
        assertEquals(PaceDecision.Update(card.copy(title = "One c")), p.due())
        val paused = p.offer(card.copy(playing = false)) as PaceDecision.Update
        // A paused card goes stale PAUSE_END_MS after the pause at 12000.
        assertEquals(12_000 + PAUSE_END_MS, paused.staleAtMs)
        t += PAUSE_END_MS
        assertEquals(PaceDecision.End, p.due())
        assertEquals(PaceDecision.None, p.offer(null))
        // With activity off, a null card yields Update(null) instead of End.
        val widget = NowCardPacer({ t }, WIDGET_MIN_MS, activity = false)
        widget.offer(card)
        assertEquals(PaceDecision.Update(null), widget.offer(null))
    }

    @Test
    fun `snapshot decode refuses another version or a malformed tile`() {
        val labels = WidgetLabels("n", "l", "f", "r", "u", "o", "p", "s")
        val s = WidgetSnapshot(1, 5, "en", card, listOf(ItemTile("radio:a", "station", "A", null)), emptyList(), 2, labels)
        val text = WidgetJson.encode(s)
        assertEquals(s, WidgetJson.decode(text))
        // The same snapshot with v = 2 is refused.
        assertNull(WidgetJson.decode(WidgetJson.encode(s.copy(v = 2))))
        // A tile whose title is a number rather than a string is refused.
        assertNull(WidgetJson.decode(text.replace("\"title\":\"A\"", "\"title\":3")))
        assertNull(WidgetJson.decode("{"))
    }
}
