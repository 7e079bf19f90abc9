package com.talsatix.shared.sync

import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.QueueEntry

/**
 * Listening state fetched from the server (queue, show prefs, bookmarks, saves). */
data class ServerListening(
    val queue: List<QueueEntry>,
    val queueChangedAtMs: Long?,
    val showPrefs: Map<String, ShowPrefs>,
    val bookmarks: List<ServerBookmark>,
    val saved: List<ServerSaved>
)
