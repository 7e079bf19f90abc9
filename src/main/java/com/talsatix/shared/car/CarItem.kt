package com.talsatix.shared.car

/**
 * One Android Auto node, platform-neutral. Subtitle/group are optional
 * because a row may have no byline or group header.
 */
data class CarItem(
    /** Immutable id from [CarIds]. */
    val id: String,
    val title: CarText,
    val subtitle: CarText? = null,
    val art: CarArt = CarArt(null, false, null),
    val badges: CarBadges = CarBadges(),
    val playable: Boolean = false,
    val browsable: Boolean = false,
    val live: Boolean = false,
    /** Optional group header for the row; null for ungrouped nodes. */
    val group: CarText? = null,
)
