/*
 * Immutable download row: chapter_number and bytes_total may be null, while bytes_done and both
 * millisecond timestamps are non-null Longs.
 */
package com.talsatix.shared.store.db

data class Download(
    val account_id: String,
    val item_id: String,
    val kind: String,
    val parent_id: String,
    val chapter_number: Long?,
    val descriptor: String,
    val state: String,
    val failure: String,
    val bytes_done: Long,
    val bytes_total: Long?,
    val added_at_ms: Long,
    val changed_at_ms: Long,
    val origin: String,
)
