package com.talsatix.shared.store.db

/** A cached screen response for one account + screen + locale. */
data class Screen_response(
    val account_id: String,
    val screen: String,
    val locale: String,
    val etag: String?,
    val body: String,
    val byte_size: Long,
    val stored_at_ms: Long,
    val last_used_ms: Long,
)
