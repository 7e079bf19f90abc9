package com.talsatix.shared.store

/** A library entry: what the user put on a list. */
data class LibraryEntry(
    val list: LibraryList,
    val kind: RecordKind,
    val id: String,
    val addedAtMs: Long,
)
