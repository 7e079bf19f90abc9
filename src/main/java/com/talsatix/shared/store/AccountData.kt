package com.talsatix.shared.store

/**
 * The rows held for an account, each behind the account partition key.
 */
interface AccountData {
    /**
     * Wipe every row this account holds.
     */
    fun deleteAccount(account: AccountId): WriteResult

    /**
     * How many local journal entries of this account are waiting to be sent.
     */
    fun unsentCount(account: AccountId): Long
}
