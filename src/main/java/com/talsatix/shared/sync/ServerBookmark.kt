/*
 * Pairs a library Bookmark with a PlayableItem, which may be null when no item is attached.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.player.PlayableItem

data class ServerBookmark(val bookmark: Bookmark, val item: PlayableItem?)
