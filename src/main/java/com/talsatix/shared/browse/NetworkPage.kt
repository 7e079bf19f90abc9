package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogPodcast

/**
 * A publisher/network page payload.
 */
data class NetworkPage(
    val slug: String,
    val name: String,
    val showCount: Int,
    val episodeCount: Int?,
    val websiteHost: String?,
    val categories: List<NetworkCategory>,
    val shows: List<CatalogPodcast>,
    val truncated: Boolean,
)
