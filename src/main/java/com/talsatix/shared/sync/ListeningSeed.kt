package com.talsatix.shared.sync

import com.talsatix.shared.store.QueueEntry

/** The queue entries and the intent marks recorded against local keys. */
data class ListeningSeed(
    val queue: List<QueueEntry>,
    val queueOp: Boolean,
    val showPrefsOps: Set<String>,
    val bookmarkOps: Set<String>,
    val savedOps: Set<String>,
)
