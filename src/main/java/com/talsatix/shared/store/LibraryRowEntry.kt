package com.talsatix.shared.store

/**
 * A device-local library entry with its display fields: the [slug] and [title].
 */
data class LibraryRowEntry(
    val kind: RecordKind,
    val id: String,
    val slug: String?,
    val addedAtMs: Long,
    val title: String?,
    val payload: String?,
)
