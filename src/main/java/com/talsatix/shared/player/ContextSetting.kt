package com.talsatix.shared.player

/** A context entry: the book id and the items that belong to it. */
data class ContextSetting(
    val bookId: String,
    val items: List<PlayableItem>,
)
