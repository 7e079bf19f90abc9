package com.talsatix.shared.catalog

/** A catalog episode. */
data class CatalogEpisode(
    val id: String,
    val slug: String,
    val title: String,
    val audioUrl: String? = null,
    val image: String? = null,
    val durationSeconds: Long? = null,
    val description: String? = null,
    val publishedAt: String? = null,
    val season: Int? = null,
    val number: Int? = null,
    val type: String? = null,
)
