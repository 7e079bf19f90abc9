package com.talsatix.shared.player

/** When a refresh was last attempted for an item. */
data class RefreshAttempt(
    val id: String,
    val atMs: Long,
)
