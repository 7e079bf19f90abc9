/*
 * Carries only Catalog_record's account_id, kind, record_id and last_seen_ms fields.
 */
package com.talsatix.shared.store.db

data class Evictable_record(
    val account_id: String,
    val kind: String,
    val record_id: String,
    val last_seen_ms: Long,
)
