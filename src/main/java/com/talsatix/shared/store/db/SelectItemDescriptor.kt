package com.talsatix.shared.store.db

/** Just the descriptor of one item row. */
data class SelectItemDescriptor(
    val descriptor: String?,
)
