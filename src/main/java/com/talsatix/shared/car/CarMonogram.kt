package com.talsatix.shared.car

/** A monogram tile: initials drawn over a background chosen by the [accent] index. */
data class CarMonogram(
    val initials: String,
    val accent: Int,
)
