package com.talsatix.shared.widget

/**
 * User-facing, localized strings carried inside the snapshot.
 */
data class WidgetLabels(
    val nothingPlaying: String,
    val live: String,
    val favourites: String,
    val recents: String,
    val upNext: String,
    val openApp: String,
    val play: String,
    val pause: String,
)
