/*
 * Holds one query result row as an immutable value, with equality, copy and destructuring from the
 * data class.
 */
package com.talsatix.shared.store.db

/**
 * Only the nullable fields may be missing; rb_uuid, name, stream_url, both timestamps,
 * promote_state, server_id and promote_tries always hold values.
 */
data class SelectRbPromoted(
    val rb_uuid: String,
    val name: String,
    val stream_url: String,
    val homepage: String?,
    val logo: String?,
    val country_code: String?,
    val country: String?,
    val tags: String?,
    val codec: String?,
    val bitrate: Long?,
    val saved_at_ms: Long,
    val refreshed_at_ms: Long,
    val last_click_day: Long?,
    val promote_state: String,
    val promote_reason: String?,
    val server_id: String,
    val server_slug: String?,
    val promote_tries: Long,
    val promote_next_at_ms: Long?,
)
