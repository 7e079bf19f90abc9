package com.talsatix.shared.sources

/**
 * A stored policy: its timestamp, ETag and body.
 */
data class StoredPolicy(
    val atMs: Long,
    val etag: String?,
    val body: String,
)
