package com.talsatix.shared.widget

/**
 * What NowCardPacer tells its caller to do; Start is returned only when activity is set.
 */
sealed interface PaceDecision {
    /** Start the surface with this card. */
    data class Start(val card: NowCard) : PaceDecision

    /** Render now. A non-null [staleAtMs] is the time at which the card goes stale. */
    data class Update(val card: NowCard?, val staleAtMs: Long? = null) : PaceDecision

    /** End the surface now. */
    data object End : PaceDecision

    /** Call the pacer's `due` at [atMs]. */
    data class Defer(val atMs: Long) : PaceDecision

    /** No visible or scheduled change is needed. */
    data object None : PaceDecision
}
