/*
 * Bundles one catalog episode with its podcast and optional detail data into a single immutable
 * value, where only podcast and episode must be given.
 */
package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.transcript.Transcript

/**
 * Unset fields default to null or an empty list, and description and descriptionHtml are held
 * separately, neither derived from the other.
 */
data class EpisodeRecord(
    val podcast: CatalogPodcast,
    val episode: CatalogEpisode,
    val description: String? = null,
    val descriptionHtml: String? = null,
    val recommendations: List<CatalogPodcast> = emptyList(),
    /** The episode's transcript, else null. */
    val transcript: Transcript? = null,
)
