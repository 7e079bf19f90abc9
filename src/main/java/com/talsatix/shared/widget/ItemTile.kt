package com.talsatix.shared.widget

/** A tile for one playable item; playId identifies what to play. */
data class ItemTile(
    val playId: String,
    val kind: String,
    val title: String,
    val art: String?,
)
