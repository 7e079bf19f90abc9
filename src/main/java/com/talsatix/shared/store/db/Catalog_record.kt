/*
 * Holds one record for an account, with nullable parent_id and origin_url; equality compares every
 * field.
 */
package com.talsatix.shared.store.db

data class Catalog_record(
    val account_id: String,
    val kind: String,
    val record_id: String,
    val parent_id: String?,
    val title: String,
    val origin_url: String?,
    val payload: String,
    val last_seen_ms: Long,
)
