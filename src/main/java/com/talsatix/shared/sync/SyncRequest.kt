package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId

/**
 * What a sync request needs, independent of how it is transported.
 */
data class SyncRequest(
    val account: AccountId,
    val method: String,
    val path: String,
    val jsonBody: String?,
    val ifNoneMatch: String?,
    val authenticated: Boolean,
    val idempotencyKey: String? = null,
    val binaryBody: ByteArray? = null,
    val contentType: String? = null,
)
