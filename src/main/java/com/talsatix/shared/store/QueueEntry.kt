package com.talsatix.shared.store

/** Queue entry. */
data class QueueEntry(val kind: RecordKind, val id: String, val descriptor: String)
