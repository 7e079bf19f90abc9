package com.talsatix.shared.library

/**
 * A dismissed Inbox entry: the dismissed [id] and the time [atMs] it was dismissed.
 */
data class Dismissal(
    val id: String,
    val atMs: Long,
)
