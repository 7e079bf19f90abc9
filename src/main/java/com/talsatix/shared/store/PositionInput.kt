package com.talsatix.shared.store

/** Input for [PlaybackStore.recordPosition]. */
data class PositionInput(
    val kind: RecordKind,
    val id: RecordId,
    val parentId: RecordId? = null,
    val chapterId: String? = null,
    val chapterNumber: Long? = null,
    val positionMs: Long,
    val durationMs: Long? = null,
    val completed: Boolean = false,
)
