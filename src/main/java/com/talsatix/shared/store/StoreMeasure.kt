package com.talsatix.shared.store

/** Current store measurement. */
data class StoreMeasure(
    val seen: Long,
    val evictable: Long,
    val screens: Long,
    val screenBytes: Long,
    val library: Long,
    val recents: Long,
)
