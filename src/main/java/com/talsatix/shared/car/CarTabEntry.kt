package com.talsatix.shared.car

/**
 * A top-level tab with its title and icon.
 */
data class CarTabEntry(
    val tab: CarTab,
    val id: String,
    val title: CarText,
    val icon: CarIcon,
)
