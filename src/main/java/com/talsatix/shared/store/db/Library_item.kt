/*
 * Value for an item in a named list; descriptor and slug are nullable.
 */
package com.talsatix.shared.store.db

data class Library_item(
    val account_id: String,
    val list: String,
    val kind: String,
    val record_id: String,
    val added_at_ms: Long,
    val descriptor: String?,
    val slug: String?,
)
