package com.talsatix.shared.surf

/**
 * One snapshot of the advance window: the phase, the countdown seconds, and the hold reason in a
 * single [SurfAdvance.view]. The seconds are `null` outside their phases and rounded up, so the last
 * second shows "1", never "0".
 */
data class AdvanceView(
    val phase: AdvancePhase,
    /** Index of the showing page; −1 when none. */
    val index: Int,
    /** Seconds left on the budget, non-null only in [AdvancePhase.WARNING]. */
    val secondsLeft: Int?,
    /** The warning span in seconds, non-null only in [AdvancePhase.WARNING]. */
    val warningSeconds: Int?,
    /** Why the hold is in force, non-null only in [AdvancePhase.HELD]. */
    val hold: HoldReason?,
    /** Why the spend is ending, non-null in counting/held/warning/due; null otherwise. */
    val cause: AdvanceCause?,
    /** Seconds left on the budget, non-null in counting/held/warning; null otherwise. */
    val remainingSeconds: Int? = null,
    /** The full span, `max(budget, warning)`, in ms. */
    val totalMs: Long = 0,
)
