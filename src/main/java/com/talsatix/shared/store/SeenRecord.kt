package com.talsatix.shared.store

/** A seen-row record. */
data class SeenRecord(
    val kind: RecordKind,
    val id: String,
    val parentId: String?,
    val title: String,
    val originUrl: String?,
    val payload: String,
)
