/*
 * Holds the outcome of a listening merge and derives from its fields which slices it actually
 * carries.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.QueueEntry

/** Merge result. Only populated parts are present; a null/empty part is absent from [parts]. */
data class ListeningMergeResult(
    val queue: List<QueueEntry>? = null,
    val showPrefs: Map<String, ShowPrefs> = emptyMap(),
    val saved: List<SavedEpisode>? = null,
    val bookmarks: BookmarkBook? = null,
) {
    /**
     * Recomputed on every read; an empty queue or saved list still counts as present, so queue =
     * emptyList() alone gives {QUEUE}.
     */
    val parts: Set<ListeningPart>
        get() = buildSet {
            if (queue != null) add(ListeningPart.QUEUE)
            // Prefs mark absence by emptiness, not null.
            if (showPrefs.isNotEmpty()) add(ListeningPart.SHOW_PREFS)
            if (bookmarks != null) add(ListeningPart.BOOKMARKS)
            if (saved != null) add(ListeningPart.SAVED)
        }
}
