package com.talsatix.shared.create

/** Result of a submit attempt. */
sealed interface SubmitOutcome {
    data object Sent : SubmitOutcome

    /** Refused because of the named [field]; [duplicate] marks a duplicate. */
    data class Refused(val field: SubmitField, val duplicate: Boolean) : SubmitOutcome

    /**
     * Unlike Refused, this carries no field, so no single input is pointed out.
     */
    data object Rejected : SubmitOutcome

    /** Rate limited; [seconds] to wait, or null. */
    data class Limited(val seconds: Int?) : SubmitOutcome

    data object Paused : SubmitOutcome

    data object Offline : SubmitOutcome
}
