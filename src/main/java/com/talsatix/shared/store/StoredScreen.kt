package com.talsatix.shared.store

/**
 * A cached screen: the validator it was stored with ([etag]), the raw [body], and
 * [storedAtMs], the time in milliseconds the row was written.
 */
public data class StoredScreen(
    val etag: String?,
    val body: String,
    val storedAtMs: Long,
)
