package com.talsatix.shared.catalog

/**
 * One card on a shelf: stable key, display text, artwork flags and an optional play intent.
 */
data class ShelfCard(
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val logo: Boolean,
    val live: Boolean,
    val play: PlayAction?,
    /** Optional routing slugs for the card's station, podcast or audiobook. */
    val stationSlug: String? = null,
    val podcastSlug: String? = null,
    val bookSlug: String? = null,
)
