/*
 * Turns stored download rows into auto-download's item view, marking each as finished, completed
 * by the account, or currently playing, for the planning functions to use.
 */
package com.talsatix.shared.download

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

/**
 * Store rows as auto's view: download state + "completed" + "playing".
 */
fun autoSnapshot(store: LocalStore, account: AccountId, playingId: String?): List<AutoItem> {
    val rows = store.autoItems()
    // Looks up completion once for all row ids, then tests each row against that set.
    val completed = store.completedEpisodes(account, rows.map { it.itemId })
    return rows.map {
        // doneAtMs takes the row's last change time, which eviction ordering in planAuto and
        // limitPlan sorts by, oldest first.
        AutoItem(
            itemId = it.itemId,
            podcastId = it.podcastId,
            done = it.state == DownloadState.DONE,
            bytesDone = it.bytesDone,
            bytesTotal = it.bytesTotal,
            doneAtMs = it.changedAtMs,
            completed = it.itemId in completed,
            playing = it.itemId == playingId,
        )
    }
}
