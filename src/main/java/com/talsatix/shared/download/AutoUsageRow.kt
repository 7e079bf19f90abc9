package com.talsatix.shared.download

/** One auto-managed episode's transfer state. */
data class AutoUsageRow(
    val itemId: String,
    val podcastId: String,
    val state: DownloadState,
    val bytesDone: Long,
    val bytesTotal: Long?,
    /** Epoch-ms of the last state change. */
    val changedAtMs: Long,
)
