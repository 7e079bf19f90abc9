package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * The store these decisions read and write.
 */
interface DeviceTokens {
    /**
     * DeviceSession turns Unavailable into the Unavailable session state, never into signed out.
     */
    fun read(): TokenRead

    fun save(account: AccountId, token: DeviceToken)

    /**
     * Clears only when [sent] is still the stored token, so a token signed in
     * after it was sent survives.
     */
    fun clearIfCurrent(sent: DeviceToken): Boolean

    /**
     * Sign-out parks a revocation, then calls this, then reads the revocation back, so this must
     * leave it in place.
     */
    fun clear()

    fun account(): SignedInAccount?
    fun saveAccount(account: SignedInAccount)

    /**
     * Holds one parked revocation at a time.
     */
    fun pendingRevoke(): PendingRevoke?
    fun putPendingRevoke(pending: PendingRevoke)
    fun dropPendingRevoke()

    /** Stored before the connect URL is handed out. */
    fun flow(): PendingFlow?
    fun putFlow(flow: PendingFlow)
    /**
     * Removes the stored verifier along with the flow.
     */
    fun dropFlow()
}
