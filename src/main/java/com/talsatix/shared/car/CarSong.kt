package com.talsatix.shared.car

import com.talsatix.shared.rating.ThumbState

/**
 * The current song's thumb rating and whether rating it is enabled.
 */
data class CarSong(
    val thumb: ThumbState = ThumbState.NONE,
    val enabled: Boolean = true,
)
