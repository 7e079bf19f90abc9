package com.talsatix.shared.sync

/** The account's listening clusters — queue, per-show prefs, bookmarks and saved episodes. */
data class ListeningState(
    val queue: WireQueue,
    val showPrefs: List<WirePrefs>,
    val bookmarks: List<WireBookmark>,
    val saved: List<WireSaved>,
)
