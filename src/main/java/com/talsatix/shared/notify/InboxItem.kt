package com.talsatix.shared.notify

/** One row in the Inbox feed. */
data class InboxItem(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val actionUrl: String?,
    val read: Boolean,
    val createdAtMs: Long?,
)
