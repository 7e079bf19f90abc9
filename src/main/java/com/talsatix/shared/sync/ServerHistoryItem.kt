/*
 * Immutable record of one entry. Kind, id, play time in milliseconds, title and stream URL are
 * required, and every other field is nullable.
 */
package com.talsatix.shared.sync

data class ServerHistoryItem(
    val kind: String,
    val id: String,
    val playedAtMs: Long,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val streamUrl: String,
    val codec: String?,
    val slug: String?,
    val parentId: String?,
    val podcastSlug: String?,
    val episodeSlug: String?,
    val chapterId: String?,
    val chapterNumber: Long?,
    val bookSlug: String?,
    val durationSeconds: Long?,
)
