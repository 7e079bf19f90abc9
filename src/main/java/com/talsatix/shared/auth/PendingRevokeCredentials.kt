package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * The [Credentials] for a pending-revocation replay: the only token it hands out is the exact
 * bearer being revoked, and only for the account that token served.
 */
class PendingRevokeCredentials(private val tokens: DeviceTokens) : Credentials {
    /**
     * A pending revoke recorded for any other account yields null, so this bearer is only ever
     * sent for the account it served.
     */
    override fun tokenFor(account: AccountId): DeviceToken? = tokens.pendingRevoke()?.takeIf { it.account == account }?.token

    override fun revoked(
        account: AccountId,
        sent: DeviceToken,
    ) {
        // Intentionally a no-op: a rejected token is the outcome a revocation asks for.
    }
}
