/*
 * Same fields as SelectRecent, but a separate type, so values never mix.
 */
package com.talsatix.shared.store.db

data class SelectRecents(
    val kind: String,
    val record_id: String,
    val added_at_ms: Long,
    val descriptor: String?,
)
