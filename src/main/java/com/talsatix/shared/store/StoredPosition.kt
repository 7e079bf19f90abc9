package com.talsatix.shared.store

/** Stored position with change timestamps. */
data class StoredPosition(
    val input: PositionInput,
    val changedAtMs: Long,
    val serverChangedAtMs: Long?,
)
