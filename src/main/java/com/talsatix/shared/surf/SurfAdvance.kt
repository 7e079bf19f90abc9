package com.talsatix.shared.surf

import com.talsatix.shared.store.StoreClock

/**
 * The dwell-advance engine — a state machine. It counts the page's spend against the kind's budget,
 * surfaces the hold and the warning, and hands out the due advance once. The host drives it by calls
 * and [delayMs]; an injected [StoreClock] measures the monotonic time between calls.
 *
 * The spend accumulates only while the clock runs; `totalMs = max(budget, warning)` is the span.
 * A failing item under the streak cap jumps to the warning window; at the streak cap it holds.
 * A spent budget with no next page latches END.
 */
class SurfAdvance(
    private val clock: StoreClock,
    /** The warning span, in ms; [ADVANCE_WARNING_MS] by default. */
    private val warningMs: Long = ADVANCE_WARNING_MS,
) {
    // ── state ──
    private var enabled = true
    private var shown = true
    private var sheetOpen = false
    private var online = true
    private var playing = false
    private var buffering = false
    private var error = false
    private var ended = false
    private var index = -1
    private var kind = AdvanceKind.RADIO
    private var hasNext = false
    private var usedMs = 0L
    private var markMs: Long = clock.monotonicMs()
    private var counting = false
    private var kept = false
    private var endLatched = false
    private var dueTaken = false
    private var streak = 0

    // ── derived ──
    private val totalMs: Long
        get() = maxOf(kind.budgetMs, warningMs)

    /** The item errored or ended. Not buffering: that's a stoppage, not a failure. */
    private val failing: Boolean
        get() = error || ended

    private val remainingMs: Long
        get() = totalMs - usedMs

    // ── public API: every call accrues the clock first, then re-decides ──

    /** The seat toggle, straight through. */
    fun setEnabled(on: Boolean) = input { enabled = on }

    /** New page (advance or back). Resets the spend, the outcome, and the error streak unless [auto]. */
    fun page(index: Int, kind: AdvanceKind, hasNext: Boolean, auto: Boolean) = input {
        this.index = index
        this.kind = kind
        this.hasNext = hasNext
        usedMs = 0
        kept = false
        endLatched = false
        dueTaken = false
        playing = false
        buffering = false
        error = false
        ended = false
        // An automatic advance keeps the streak, so consecutive failing items add up toward the
        // cap.
        if (!auto) streak = 0
    }

    /** Deck end discovered or ruled out. */
    fun hasNext(value: Boolean) = input {
        hasNext = value
        // A next page appearing with less than the warning window left restores the full warning
        // window. A page with more time left keeps exactly what it has.
        if (value && index >= 0 && !endLatched && remainingMs < warningMs) {
            // For RADIO with a 5_000 warning, 23_000 used leaves 2_000, so usedMs becomes 20_000
            // and a full 5_000 remains.
            usedMs = totalMs - warningMs
        }
    }

    /** A player flip — play/pause, stall transitions, item end, item error. */
    fun playback(playing: Boolean, buffering: Boolean, error: Boolean, ended: Boolean) = input {
        this.playing = playing
        this.buffering = buffering
        this.error = error
        this.ended = ended
        // Clean playback forgives the failure streak.
        if (playing && !buffering && !error && !ended) streak = 0
    }

    /** The advance window slid on or off-screen. */
    fun shown(value: Boolean) = input { shown = value }

    /** The choices sheet opened or closed. */
    fun sheet(open: Boolean) = input { sheetOpen = open }

    /** The network came or went. */
    fun online(value: Boolean) = input { online = value }

    /** Keep the current page; the advance stops for it. */
    fun keep() = input { kept = true }

    /** The current snapshot — see [AdvanceView]. */
    fun view(): AdvanceView {
        // Accrues the elapsed time first, so the snapshot reflects the current spend.
        input {}
        val phase = phase()
        val warn = phase == AdvancePhase.WARNING
        return AdvanceView(
            phase = phase,
            index = index,
            secondsLeft = if (warn) maxOf(1, ((remainingMs + 999) / 1000).toInt()) else null,
            warningSeconds = if (warn) ((warningMs + 999) / 1000).toInt() else null,
            hold = if (phase == AdvancePhase.HELD) hold() else null,
            // Every phase in which an advance is pending or due; null otherwise.
            cause = when (phase) {
                AdvancePhase.COUNTING, AdvancePhase.HELD, AdvancePhase.WARNING, AdvancePhase.DUE -> cause()
                else -> null
            },
            // Rounded up and never below one while the clock still has time.
            remainingSeconds = when (phase) {
                AdvancePhase.COUNTING, AdvancePhase.HELD, AdvancePhase.WARNING ->
                    maxOf(1, ((remainingMs + 999) / 1000).toInt())
                else -> null
            },
            totalMs = totalMs,
        )
    }

    /** Time still on the budget (zero when spent). */
    fun remainingMs(): Long {
        input {}
        return remainingMs.coerceAtLeast(0)
    }

    /**
     * Consume the DUE window: returns the index to advance to. A cause other than EXPIRED adds to the
     * error streak, and a second take for the same page is refused. Null while not DUE, already
     * taken, hidden, or with the sheet open.
     */
    fun takeDue(): Int? {
        // view() accrues the clock, so DUE is judged on the current spend.
        val due = view().phase == AdvancePhase.DUE && !dueTaken && shown && !sheetOpen
        if (!due) return null
        dueTaken = true
        // Only a failing item counts toward the streak; a budget that simply expired does not.
        if (cause() != AdvanceCause.EXPIRED) streak += 1
        return index + 1
    }

    /**
     * The next host wakeup, in ms, while counting or warning; null otherwise. Steps to the next whole
     * second of the remainder, and with a next page never past the warning start.
     */
    fun delayMs(): Long? {
        input {}
        val deciding = phase().let { it == AdvancePhase.COUNTING || it == AdvancePhase.WARNING }
        if (!deciding) return null
        val r = remainingMs
        // Sub-second remainders step exactly.
        var d = minOf(if (r % 1000 == 0L) 1000L else r % 1000, r)
        // Lands the wakeup on the warning start when that comes first, e.g. a 5_500 warning with
        // 6_000 left gives 500.
        if (hasNext && r > warningMs) d = minOf(d, r - warningMs)
        return d
    }

    // ── core ──

    /**
     * Time passes. Accrue the spend while the clock runs, apply [change], then re-derive the state
     * from the rules.
     */
    private fun input(change: () -> Unit) {
        val now = clock.monotonicMs()
        // Only a running clock accrues, capped at the full span; a backward clock step counts
        // zero.
        if (counting) usedMs = minOf(totalMs, usedMs + maxOf(0L, now - markMs))
        // The mark always moves, so time spent held is never charged later.
        markMs = now

        // The change comes after the accrual, so the elapsed time is charged under the old state.
        change()

        val live = index >= 0 && enabled && !kept && !endLatched && !dueTaken
        // A failing item under the streak cap skips ahead to the warning window. Max so accrued
        // spend is never cut.
        if (live && shown && !sheetOpen && online && failing && streak < ADVANCE_ERROR_STREAK_MAX) {
            // For RADIO this puts usedMs at 20_000 or more, leaving at most the 5_000 warning.
            usedMs = maxOf(usedMs, totalMs - warningMs)
        }
        // A spent budget with no next page latches END; with a next page it stays DUE until taken.
        if (live && remainingMs <= 0 && !hasNext) endLatched = true

        // A clock resuming after a hold gets at least the warning window back.
        val resumes = !counting && runs()
        // runs() needs some time left, so this only tops up a small remainder, e.g. 1_200 back to
        // 5_000.
        if (resumes && remainingMs < warningMs) usedMs = totalMs - warningMs
        // Derived last, after every adjustment to usedMs, so the next accrual uses the final
        // decision.
        counting = runs()
    }

    /**
     * Whether the count should run: a live, shown page with no sheet, not kept, latched, taken or
     * spent; a failing item needs the network and the streak under the cap, otherwise playback
     * that isn't buffering.
     */
    private fun runs(): Boolean {
        if (index < 0 || !enabled || kept || endLatched || dueTaken || remainingMs <= 0) return false
        if (!shown || sheetOpen) return false
        return if (failing) online && streak < ADVANCE_ERROR_STREAK_MAX else playing && !buffering
    }

    /** Why the clock is held, in priority order, or null when none applies. */
    private fun hold(): HoldReason? = when {
        !shown -> HoldReason.HIDDEN
        sheetOpen -> HoldReason.SHEET
        failing && !online -> HoldReason.OFFLINE
        failing && streak >= ADVANCE_ERROR_STREAK_MAX -> HoldReason.ERRORS
        buffering -> HoldReason.BUFFERING
        !playing -> HoldReason.PAUSED
        else -> null
    }

    private fun cause(): AdvanceCause = when {
        error -> AdvanceCause.ERROR
        ended -> AdvanceCause.ENDED
        else -> AdvanceCause.EXPIRED
    }

    /** The phase the window is in. */
    private fun phase(): AdvancePhase = when {
        !enabled -> AdvancePhase.OFF
        index < 0 -> AdvancePhase.IDLE
        kept -> AdvancePhase.KEPT
        endLatched -> AdvancePhase.END
        // DUE stays visible after the take; takeDue refuses a second one through dueTaken.
        dueTaken || remainingMs <= 0 -> AdvancePhase.DUE
        !counting -> AdvancePhase.HELD
        // Without a next page there is no WARNING; the count stays COUNTING until it latches END.
        hasNext && remainingMs <= warningMs -> AdvancePhase.WARNING
        else -> AdvancePhase.COUNTING
    }
}
