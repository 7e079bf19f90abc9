package com.talsatix.shared.store

/** The server's state of a record whose position write conflicted. */
data class PositionConflict(
    val kind: RecordKind,
    val id: RecordId,
    val serverPositionMs: Long,
    val serverChangedAtMs: Long,
    val serverChapterId: String? = null,
    val serverChapterNumber: Long? = null,
    val serverCompleted: Boolean = false,
)
