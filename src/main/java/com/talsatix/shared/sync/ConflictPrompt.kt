package com.talsatix.shared.sync

import com.talsatix.shared.store.PositionKey

/**
 * The conflict prompt: this device's position and the server's for one record.
 * [conflictPromptOf] emits one only when the two disagree.
 *
 * [hereChapter]/[otherChapter] are chapter numbers, null when there is none;
 * [otherChapterId] is the server's chapter id.
 */
public data class ConflictPrompt(
    val key: PositionKey,
    val hereMs: Long,
    val hereChapter: Long?,
    val otherMs: Long,
    val otherChapter: Long?,
    val otherChapterId: String?,
)
