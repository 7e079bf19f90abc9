package com.talsatix.shared.catalog

/**
 * Only the three lists are required; featured and live default to null.
 */
data class HomePage(
    val stations: List<CatalogStation>,
    val podcasts: List<CatalogPodcast>,
    val books: List<CatalogBook>,
    // The featured station, if any.
    val featured: CatalogStation? = null,
    /** The live parts of the page, if any. */
    val live: HomeLive? = null,
)
