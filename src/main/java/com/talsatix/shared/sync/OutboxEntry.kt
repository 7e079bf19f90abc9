package com.talsatix.shared.sync

/**
 * One outbox row: a locally recorded change waiting to be sent.
 */
public data class OutboxEntry(
    val seq: Long,
    val op: OutboxOp,
    val itemKey: String,
    val parentId: String?,
    val desiredOn: Boolean?,
    val positionMs: Long?,
    val durationMs: Long?,
    val completed: Boolean?,
    val chapterId: String?,
    val chapterNumber: Long?,
    val startedAtMs: Long?,
    val listenSeconds: Long?,
    val changedAtMs: Long,
    val generation: Long,
    val attempted: Boolean,
    val attempts: Long,
)
