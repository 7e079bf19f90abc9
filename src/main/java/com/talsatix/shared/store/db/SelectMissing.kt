package com.talsatix.shared.store.db

/** A missing-record entry: its kind, id, when it was added and an optional slug. */
data class SelectMissing(
    val kind: String,
    val record_id: String,
    val added_at_ms: Long,
    val slug: String?,
)
