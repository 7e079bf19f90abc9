/*
 * Pairs a non-null item id with its descriptor string as one row.
 */
package com.talsatix.shared.store.db

data class OwnedItems(
    val item_id: String,
    val descriptor: String,
)
