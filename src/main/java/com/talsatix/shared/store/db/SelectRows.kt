/*
 * Holds one immutable result row; slug, title and payload may be null.
 */
package com.talsatix.shared.store.db

data class SelectRows(
    val kind: String,
    val record_id: String,
    val added_at_ms: Long,
    val slug: String?,
    val title: String?,
    val payload: String?,
)
