package com.talsatix.shared.station

/** Opening deadlines, in ms since the opening started. */
object OpeningRules {
    /**
     * SLOW_MS must stay below STUCK_MS, since nextDeadlineMs checks SLOW first.
     */
    const val SLOW_MS = 10_000L
    const val STUCK_MS = 30_000L
}
