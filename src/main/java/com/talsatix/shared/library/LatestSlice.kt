package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast

/**
 * A show plus its most recent episodes.
 */
data class LatestSlice(
    val podcast: CatalogPodcast,
    val episodes: List<CatalogEpisode>,
)
