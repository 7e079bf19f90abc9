/*
 * Holds the hub's cards in the order parseCollectionsHub read them.
 */
package com.talsatix.shared.collections

data class CollectionsHub(
    val cards: List<CollectionCard>,
)
