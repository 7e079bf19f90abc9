package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * Read/write access to the per-account bearer tokens.
 *
 * [revoked] receives the account and the token that was sent.
 */
interface Credentials {
    /**
     * Callers must handle a null, meaning no token is available for the account.
     */
    fun tokenFor(account: AccountId): DeviceToken?
    fun revoked(account: AccountId, sent: DeviceToken)
}
