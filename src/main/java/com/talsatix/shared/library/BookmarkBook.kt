package com.talsatix.shared.library

/**
 * The stored [bookmarks] together with the [known] episode metadata.
 */
data class BookmarkBook(
    val bookmarks: List<Bookmark> = emptyList(),
    val known: Map<String, KnownEpisode> = emptyMap(),
)
