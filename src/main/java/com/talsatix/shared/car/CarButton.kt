package com.talsatix.shared.car

/**
 * A custom car action button, addressed by its [CarButtonId]. [on] marks an active toggle.
 */
data class CarButton(
    val id: CarButtonId,
    val label: CarText,
    val icon: CarIcon,
    val on: Boolean = false,
)
