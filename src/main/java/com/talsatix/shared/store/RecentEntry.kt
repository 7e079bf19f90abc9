package com.talsatix.shared.store

/** Recently played entry. */
data class RecentEntry(
    val kind: RecordKind,
    val id: String,
    val playedAtMs: Long,
    val descriptor: String?,
)
