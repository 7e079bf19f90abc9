package com.talsatix.shared.catalog

/**
 * A listener-facing audiobook with its chapters, genres and optional AI narration url.
 */
data class BookPage(
    val id: String, val slug: String, val title: String,
    val author: String? = null, val cover: String? = null,
    val chapters: List<BookChapter> = emptyList(), val description: String? = null,
    val language: String? = null, val totalSeconds: Long? = null,
    val genres: List<BookGenre> = emptyList(),
    val aiNarrationUrl: String? = null,
)
