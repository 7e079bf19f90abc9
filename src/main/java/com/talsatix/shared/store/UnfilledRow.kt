package com.talsatix.shared.store

/**
 * A record row whose fields are still unfilled, together with its owning [slug].
 */
public data class UnfilledRow(
    /** The list the row belongs to. */
    val list: LibraryList,
    /** Which kind of record the row holds. */
    val kind: RecordKind,
    val id: String,
    val slug: String,
)
