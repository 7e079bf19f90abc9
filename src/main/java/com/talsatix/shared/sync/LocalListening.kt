package com.talsatix.shared.sync

import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.QueueEntry

/**
 * A copy of the local listening data: queue, show prefs, saved episodes and bookmarks.
 */
public data class LocalListening(
    val queue: List<QueueEntry>,
    val showPrefs: Map<String, ShowPrefs>,
    val saved: List<SavedEpisode>,
    val bookmarks: BookmarkBook,
)
