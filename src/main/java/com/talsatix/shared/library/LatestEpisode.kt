package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast

/**
 * One episode in a cross-podcast "latest" list, carrying its show's metadata and publish time.
 */
data class LatestEpisode(
    val showId: String,
    val showSlug: String,
    val showTitle: String,
    val showImage: String?,
    val episode: CatalogEpisode,
    /** Epoch ms the episode was published. */
    val publishedMs: Long,
) {
    /**
     * Built anew on each read from the show fields; being outside the constructor, it is excluded
     * from equals and copy.
     */
    val podcast get() = CatalogPodcast(showId, showSlug, showTitle, showImage)
}
