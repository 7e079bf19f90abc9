/*
 * Holds an artwork URL, whether to pad it as a logo, and a fallback monogram.
 */
package com.talsatix.shared.car

data class CarArt(
    val url: String?,
    val padLogo: Boolean,
    val monogram: CarMonogram?,
)
