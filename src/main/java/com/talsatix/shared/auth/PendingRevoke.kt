package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * A removal that was decided but whose network revocation is still owed: the exact token value,
 * the account it served (which, after removal, may not be the active one), and when removal was
 * requested.
 */
data class PendingRevoke(
    /** The account the token authenticates against — the account whose removal is pending. */
    val account: AccountId,
    val token: DeviceToken,
    /** System-clock millis when removal was requested. */
    val sinceMs: Long,
) {
    /**
     * This replaces the generated data-class form. The token renders through DeviceToken's own
     * toString, so whatever that produces appears here.
     */
    override fun toString(): String = "PendingRevoke(account=$account, token=$token, sinceMs=$sinceMs)"
}
