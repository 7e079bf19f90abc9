@file:JvmName("CollectionHubViewKt")

package com.talsatix.shared.collections

/** Maps a card type to a filter key; unknown types count as radio. */
fun collectionTypeKey(type: String): String = when (type) {
    "podcast" -> "podcast"; "audiobook" -> "audiobook"; "music" -> "music"; else -> "radio"
}

/**
 * Builds the hub view. Filter choices are only offered when at least two types are present,
 * and a selection with no matching cards falls back to [CollectionFilter.ALL].
 */
fun collectionHubView(
    cards: List<CollectionCard>,
    selected: CollectionFilter,
): CollectionHubView {
    // Follows enum declaration order, not card order, so tabs keep a fixed order.
    val present = CollectionFilter.entries
        .filter { it != CollectionFilter.ALL && cards.any { c -> collectionTypeKey(c.type) == it.key } }
    // With one type, ALL would show the same cards, so no tabs.
    val types = if (present.size < 2) emptyList()
    else listOf(CollectionFilter.ALL) + present
    // A stale selection, e.g. MUSIC with no music cards, shows everything instead of nothing.
    val effective = if (selected != CollectionFilter.ALL && selected !in present) CollectionFilter.ALL else selected
    val kept = if (effective == CollectionFilter.ALL) cards
    else cards.filter { collectionTypeKey(it.type) == effective.key }
    return CollectionHubView(
        selected = effective,
        featured = kept.filter { it.featured },
        rest = kept.filter { !it.featured },
        types = types,
    )
}
