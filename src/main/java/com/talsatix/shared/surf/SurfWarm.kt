package com.talsatix.shared.surf

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoreClock

/**
 * The surf next-warm engine — a state machine deciding which next item warms. Every [step] accrues
 * the elapsed playback first, then releases a stale warm, then decides a new warm.
 *
 * Release order: kept → stayed past the budget → hidden → gate veto → next changed. A refused item
 * is not warmed again on the same page, and a page warms at most [SURF_WARM_MAX_PER_PAGE] times.
 */
class SurfWarm(private val clock: StoreClock) {

    /** Id of the item currently warmed, or null. */
    var warmedId: String? = null
        private set
    private var next: PlayableItem? = null
    private var currentIds: Set<String> = emptySet()
    /**
     * With no page set, the stay check never fires.
     */
    private var stayMs: Long = Long.MAX_VALUE
    private var playing = false
    private var shown = true
    private var kept = false
    /** Playback accrued on this page, folded in monotonic deltas. */
    private var played = 0L
    /** Uninterrupted playback toward [SURF_WARM_DWELL_MS]; a pause resets it. */
    private var continuous = 0L
    /** Warms started on this page, capped at [SURF_WARM_MAX_PER_PAGE]. */
    private var count = 0
    private var refusedIds = HashSet<String>()
    /** A skip is reported once per page. */
    private var skipLogged = false
    /** Monotonic mark of the last fold, for the elapsed delta. */
    private var lastMs: Long = clock.monotonicMs()

    /** Fold the elapsed monotonic delta into the accruals — a backward step counts zero. */
    private fun fold() {
        val now = clock.monotonicMs()
        if (playing) {
            // A backward clock step counts zero, so neither accrual ever shrinks.
            val d = (now - lastMs).coerceAtLeast(0L)
            played += d
            continuous += d
        }
        lastMs = now
    }

    /** New page: sets the stay budget and resets the per-page state. */
    fun page(stayMs: Long) {
        // Folds before the reset so lastMs is current; playback from the previous page is then
        // discarded.
        fold()
        this.stayMs = stayMs
        warmedId = null
        // Dwell, caps and refusals are per page.
        played = 0L
        continuous = 0L
        kept = false
        count = 0
        refusedIds = HashSet()
        skipLogged = false
    }

    /** The ids on the current page; none of them is warmed. */
    fun current(ids: Set<String>) {
        currentIds = ids
    }

    /** The resolved next item, null when there is none. */
    fun next(item: PlayableItem?) {
        next = item
    }

    /** Playback started or stopped; stopping resets the continuous dwell. */
    fun playing(value: Boolean) {
        fold()
        playing = value
        // A pause clears only the continuous dwell; played keeps the page total for the stay
        // check.
        if (!value) continuous = 0L
    }

    /** The page slid on or off. */
    fun shown(value: Boolean) {
        fold()
        shown = value
    }

    /** The page was kept. */
    fun keep() {
        fold()
        kept = true
    }

    /** Releases the held warm, if any, for [reason]. */
    fun drop(reason: WarmRelease): WarmStep.Release? {
        if (warmedId == null) return null
        warmedId = null
        return WarmStep.Release(reason)
    }

    /** The held warm was refused; its item is not warmed again on this page. */
    fun refused() {
        warmedId?.let {
            // The refusal lasts until page() replaces the set.
            refusedIds.add(it)
            warmedId = null
        }
    }

    private fun eligible(n: PlayableItem?): Boolean =
        n != null &&
            !currentIds.contains(n.id) &&
            !kept &&
            shown &&
            played < stayMs &&
            continuous >= SURF_WARM_DWELL_MS &&
            count < SURF_WARM_MAX_PER_PAGE &&
            !refusedIds.contains(n.id)

    private fun warmStep(n: PlayableItem): WarmStep.Warm {
        warmedId = n.id
        count += 1
        return WarmStep.Warm(n)
    }

    /**
     * One beat: accrue, release if stale, warm if eligible. [gate] is asked only while a warm is held
     * and still wanted, or when a new warm is eligible; a non-null answer releases the held warm or
     * reports a skip.
     */
    fun step(gate: () -> WarmSkip?): WarmStep? {
        fold()
        val held = warmedId
        val n = next
        if (held != null) {
            when {
                kept -> return drop(WarmRelease.KEPT)
                played >= stayMs -> return drop(WarmRelease.STAYED)
                !shown -> return drop(WarmRelease.HIDDEN)
                // The gate is asked only after the cheaper release checks, at most once per step.
                gate() != null -> return drop(WarmRelease.GATE)
            }
            // The next item changed: warm the new one if eligible, otherwise release.
            return if (n?.id != held) {
                // The switch counts toward the per-page cap and returns no Release for the
                // replaced warm.
                if (n != null && eligible(n)) warmStep(n) else drop(WarmRelease.NEXT_GONE)
            } else null
        }
        if (!eligible(n)) return null
        gate()?.let {
            // Only the first veto on a page is reported; later ones return null.
            if (skipLogged) return null
            skipLogged = true
            return WarmStep.Skip(it)
        }
        // eligible() already ruled out null.
        return warmStep(n!!)
    }
}
