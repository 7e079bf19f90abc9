package com.talsatix.shared.widget

/**
 * Paces now-playing card updates for a surface. Changes are emitted at once,
 * except that changes to the same item with the same play state are throttled
 * to one per [minMs]; the latest such card is held until [due] is called.
 *
 * When [activity] is set, a card that stays paused for [PAUSE_END_MS] ends the
 * surface, and a null card ends it; otherwise a null card is sent as an
 * [PaceDecision.Update] without a card.
 *
 * [nowMs] is wall-clock ms.
 */
class NowCardPacer(
    private val nowMs: () -> Long,
    private val minMs: Long = LIVE_MIN_MS,
    private val activity: Boolean = true,
) {
    private var shown: NowCard? = null
    private var lastAt: Long = 0
    private var pending: NowCard? = null
    private var pausedAt: Long? = null

    /** Feed the latest card. Emits a change immediately when it may; otherwise [PaceDecision.None]. */
    fun offer(card: NowCard?): PaceDecision {
        val t = nowMs()
        if (card == null) {
            val hadCard = shown != null
            // hadCard is read before reset, which clears shown.
            reset()
            return when {
                !hadCard -> PaceDecision.None
                activity -> PaceDecision.End
                else -> PaceDecision.Update(card = null)
            }
        }
        // With nothing shown, an activity surface is not started for a paused card; a widget gets
        // the card as an Update instead of a Start.
        val current = shown ?: return if (activity && !card.playing) {
            PaceDecision.None
        } else {
            emit(card, t, start = activity)
        }
        // Expiry is checked before the sameness test, so repeated identical paused cards still end
        // the surface.
        expired(t)?.let { return it }
        // An unchanged card drops any deferred change, since the surface already shows what is
        // current.
        if (same(current, card)) {
            pending = null
            return PaceDecision.None
        }
        // A change to the same item with the same play state within minMs of
        // the last emit is deferred; anything else goes through immediately.
        if (card.playId == current.playId &&
            card.playing == current.playing &&
            t - lastAt < minMs
        ) {
            // Only the first deferred change asks for a timer; later ones replace the held card.
            // With lastAt 10_000 and minMs 2000, due is requested at 12_000.
            val schedule = pending == null
            pending = card
            return if (schedule) PaceDecision.Defer(lastAt + minMs) else PaceDecision.None
        }
        return emit(card, t, start = false)
    }

    /** Flush a deferred update, or end a surface that has been paused too long. */
    fun due(): PaceDecision {
        val t = nowMs()
        expired(t)?.let { return it }
        val next = pending ?: return PaceDecision.None
        // Called early, this flushes nothing and keeps the held card.
        return if (t - lastAt >= minMs) {
            emit(next, t, start = false)
        } else {
            PaceDecision.None
        }
    }

    /** Ends an [activity] surface once it has been paused for [PAUSE_END_MS]. */
    private fun expired(t: Long): PaceDecision? {
        val paused = pausedAt
        if (paused != null && activity && t - paused >= PAUSE_END_MS) {
            reset()
            return PaceDecision.End
        }
        return null
    }

    private fun emit(
        card: NowCard,
        t: Long,
        start: Boolean,
    ): PaceDecision {
        shown = card
        lastAt = t
        pending = null
        // The pause start is kept across paused updates, so the limit counts from when the pause
        // began; any playing card clears it.
        pausedAt = if (card.playing) null else pausedAt ?: t
        return if (start) {
            PaceDecision.Start(card)
        } else {
            PaceDecision.Update(
                card = card,
                staleAtMs = if (activity) pausedAt?.plus(PAUSE_END_MS) else null,
            )
        }
    }

    private fun reset() {
        shown = null
        pending = null
        pausedAt = null
    }

    // Cards that differ only in their position anchor count as the same.
    private fun same(a: NowCard, b: NowCard): Boolean =
        a.copy(positionMs = null, positionAtMs = null) == b.copy(positionMs = null, positionAtMs = null)
}

/** Minimum interval between throttled updates for live surfaces. */
const val LIVE_MIN_MS = 2000L

/** Minimum interval between throttled updates for widget surfaces. */
const val WIDGET_MIN_MS = 5_000L

/** Paused for this long → end the activity surface. */
const val PAUSE_END_MS = 15 * 60_000L
