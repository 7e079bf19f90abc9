package com.talsatix.shared.library

/**
 * A bookmark: a timestamped anchor into an episode, with a note.
 */
data class Bookmark(
    val id: String,
    val episodeId: String,
    val positionMs: Long,
    val note: String,
    val createdAtMs: Long,
)
