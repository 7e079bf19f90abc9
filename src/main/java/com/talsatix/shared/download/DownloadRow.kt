package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId

/**
 * One offline-memory row: the remembered item plus its surface [parentId] and
 * book [chapterNumber], the download state, transfer totals, and when it was added.
 */
data class DownloadRow(
    val account: AccountId,
    val item: PlayableItem,
    val parentId: String,
    val chapterNumber: Long?,
    val state: DownloadState,
    val failure: DownloadFailure,
    val bytesDone: Long,
    val bytesTotal: Long?,
    val addedAtMs: Long,
    /** MANUAL (user Download) vs AUTO. */
    val origin: DownloadOrigin = DownloadOrigin.MANUAL,
)
