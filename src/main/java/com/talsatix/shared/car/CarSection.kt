package com.talsatix.shared.car

/**
 * A titled section of items.
 */
data class CarSection(
    val id: String,
    val title: CarText,
    val style: CarStyle,
    val items: List<CarItem>,
)
