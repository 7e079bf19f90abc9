package com.talsatix.shared.sync

/**
 * A playback position as reported by the server. */
data class ServerPosition(
    val kind: String,
    val id: String,
    val parentId: String?,
    val chapterId: String?,
    val chapterNumber: Long?,
    val positionSeconds: Long,
    val completed: Boolean,
    val changedAtMs: Long
)
