package com.talsatix.shared.collections

/** A collection's card + its items. */
data class CollectionPage(
    val card: CollectionCard,
    val items: List<CollectionItem>,
)
