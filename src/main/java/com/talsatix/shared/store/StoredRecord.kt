package com.talsatix.shared.store

/**
 * One owned [record] plus its [lastSeenMs] timestamp in milliseconds.
 */
public data class StoredRecord(
    val record: SeenRecord,
    val lastSeenMs: Long,
)
