package com.talsatix.shared.store

/** Size caps for the store. */
data class StoreLimits(
    val seenRows: Long = 20_000,
    val screenBytes: Long = 32 * 1024 * 1024,
    val recents: Long = 200,
)
