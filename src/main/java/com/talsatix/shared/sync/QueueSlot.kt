/*
 * Immutable value holding a kind, an id, and an optional parent id and chapter number; equality
 * compares all four.
 */
package com.talsatix.shared.sync

data class QueueSlot(
    val kind: String,
    val id: String,
    val parentId: String?,
    val chapterNumber: Long?,
)
