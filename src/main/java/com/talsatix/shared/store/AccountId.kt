package com.talsatix.shared.store

/**
 * The account partition key that database rows hang off.
 */
@JvmInline
value class AccountId(val value: String) {
    /**
     * A shared constant, so every device-owned row uses one partition key.
     */
    companion object {
        // Partition key for rows that belong to the device rather than an account.
        val DEVICE: AccountId = AccountId("device")
    }
}
