package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogPodcast

// What a saved show remembers beyond the podcast itself.
data class ShowRecord(
    val podcast: CatalogPodcast,
    val description: String? = null,
    val website: String? = null,
    val language: String? = null,
    val category: String? = null,
    val episodeCount: Int = 0,
)
