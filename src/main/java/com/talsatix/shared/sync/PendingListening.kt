package com.talsatix.shared.sync

/**
 * Which slices of the synced listening state this device holds unsent
 * changes for: the queue, and the show prefs, bookmarks and saved episodes by key.
 */
data class PendingListening(
    val queue: Boolean = false,
    val showPrefs: Set<String> = emptySet(),
    val bookmarks: Set<String> = emptySet(),
    val saved: Set<String> = emptySet(),
) {
    /**
     * False only when the queue flag is off and all three key sets are empty.
     */
    val any: Boolean
        get() = queue || showPrefs.isNotEmpty() || bookmarks.isNotEmpty() || saved.isNotEmpty()
}
