/*
 * Podcast record from the catalog, optionally carrying its latest episode.
 */
package com.talsatix.shared.catalog

data class CatalogPodcast(
    val id: String,
    val slug: String,
    val title: String,
    val image: String? = null,
    val author: String? = null,
    val latestEpisode: CatalogEpisode? = null,
)
