package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/**
 * One row in the global bookmarks list: the raw [bookmark], the [item] it maps
 * to, and the show's display [showTitle] (nullable).
 */
data class BookmarkRow(
    val bookmark: Bookmark,
    val item: PlayableItem,
    val showTitle: String?,
)
