package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * What the signed-in account card shows: the account plus the device it is
 * signed in on. [image] is the avatar URL; null when there is none.
 */
data class SignedInAccount(
    val account: AccountId,
    val username: String?,
    val displayName: String?,
    val deviceId: String,
    val deviceName: String,
    val image: String? = null,
)
