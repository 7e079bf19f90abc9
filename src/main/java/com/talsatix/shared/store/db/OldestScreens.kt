package com.talsatix.shared.store.db

/** The oldest cached screen responses. */
data class OldestScreens(
    val account_id: String,
    val screen: String,
    val locale: String,
    val byte_size: Long,
)
