/*
 * Holds a feed's identity and address for an account and show, plus its last fetch metadata,
 * schedule time and failure count.
 */
package com.talsatix.shared.store.db

/**
 * Only next_due_at_ms and fail_count among the fetch fields are non-null, so they always carry a
 * value.
 */
data class Source_feed(
    val account_id: String,
    val show_id: String,
    val show_slug: String,
    val show_title: String,
    val feed_url: String,
    val image_url: String?,
    val etag: String?,
    val last_modified: String?,
    val body_sha256: String?,
    val body_bytes: Long?,
    val fetched_at_ms: Long?,
    val last_ok_at_ms: Long?,
    val next_due_at_ms: Long,
    val fail_count: Long,
    val last_outcome: String?,
)
