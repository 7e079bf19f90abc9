package com.talsatix.shared.library

/**
 * The result of adding a bookmark: the new bookmarks list, the bookmark that was
 * placed, and whether it replaced an existing one.
 */
data class BookmarkAdd(
    val list: List<Bookmark>,
    val bookmark: Bookmark,
    val replaced: Boolean,
)
