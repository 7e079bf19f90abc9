package com.talsatix.shared.account

/** What revoking a device produced, in the words a screen can show. */
sealed interface RevokeOutcome {
    /** The device is signed out. */
    data object Done : RevokeOutcome

    /** The device is too new to revoke yet. [availableAtMs] is when it
     *  can be, or null when unknown. */
    data class TooNew(val availableAtMs: Long?) : RevokeOutcome

    /** The acting device tried to remove itself. */
    data object IsCurrent : RevokeOutcome

    data object NotAvailable : RevokeOutcome

    data object Failed : RevokeOutcome

    /** Dropped connection — the server may or may not have revoked. */
    data object Offline : RevokeOutcome
}
