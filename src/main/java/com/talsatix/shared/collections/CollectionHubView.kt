package com.talsatix.shared.collections

/** Pure, bucketed view for the hub, derived from the raw cards + filter. */
data class CollectionHubView(
    val selected: CollectionFilter,
    val featured: List<CollectionCard>,
    val rest: List<CollectionCard>,
    val types: List<CollectionFilter>,
) {
    /**
     * Counts filtered cards; collectionHubView splits them, so none counts twice.
     */
    val shown: Int get() = featured.size + rest.size
}
