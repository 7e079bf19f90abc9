package com.talsatix.shared.player

/**
 * One row of the snap list: title always, subtitle, artwork and the
 * playable item optional.
 */
data class SnapItem(
    val mediaId: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val own: PlayableItem? = null
)
