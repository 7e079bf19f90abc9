package com.talsatix.shared.store.db

/** An auto-download item of a parent, with its state and download progress. */
data class SelectAutoItems(
    val item_id: String,
    val parent_id: String,
    val state: String,
    val bytes_done: Long,
    val bytes_total: Long?,
    val changed_at_ms: Long,
)
