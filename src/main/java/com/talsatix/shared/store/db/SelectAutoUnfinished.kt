package com.talsatix.shared.store.db

/** An auto-download that is not finished yet, with its account and parent. */
data class SelectAutoUnfinished(
    val account_id: String,
    val item_id: String,
    val parent_id: String,
)
