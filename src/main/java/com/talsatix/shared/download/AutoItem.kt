/*
 * Records one download's state for auto planning: its progress, size, finish time and listening
 * status.
 */
package com.talsatix.shared.download

data class AutoItem(
    val itemId: String,
    val podcastId: String,
    val done: Boolean,
    val bytesDone: Long,
    val bytesTotal: Long?,
    val doneAtMs: Long,
    val completed: Boolean,
    val playing: Boolean,
)
