package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableItem

/**
 * One opened node: its [items], the [screen] to put up (if any) and an optional [title].
 */
data class CarOpened(
    val items: List<PlayableItem>,
    val screen: CarScreenPut?,
    val title: String? = null,
)
