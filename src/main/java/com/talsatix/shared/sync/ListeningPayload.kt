/*
 * Closed set of listening payload shapes, so a when over them needs no else branch.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.show.ShowPrefs

sealed interface ListeningPayload {
    data class Queue(val slots: List<QueueSlot>, val keysHash: String) : ListeningPayload
    data class Prefs(val prefs: ShowPrefs) : ListeningPayload
    /**
     * Deletion travels as a flag on the record itself.
     */
    data class Bookmark(
        val episodeId: String,
        val positionMs: Long,
        val note: String,
        val createdAtMs: Long,
        val deleted: Boolean,
    ) : ListeningPayload
}
