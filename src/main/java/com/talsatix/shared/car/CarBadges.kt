package com.talsatix.shared.car

/**
 * Status badges for a car item.
 */
data class CarBadges(
    val progressPercent: Int? = null,
    val completed: Boolean = false,
    val downloaded: Boolean = false,
    val live: Boolean = false,
    val explicit: Boolean = false,
)
