package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * Result of a token read. `Unavailable` is distinct from `None`: it means
 * the token could not be read, NOT that no token exists.
 */
sealed interface TokenRead {
    /**
     * [token] is the bearer secret for [account]; the redacted toString
     * keeps it out of accidental log lines.
     */
    class Present(
        val account: AccountId,
        val token: DeviceToken,
    ) : TokenRead {
        override fun toString() = "Present(account=$account, token=redacted)"
    }

    /**
     * Confirmed absence: only this case, not Unavailable, shows that no token exists.
     */
    data object None : TokenRead

    /**
     * The read failed, so a token may still exist.
     */
    data object Unavailable : TokenRead
}
