package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/** One tile in the World zone's grid: its key, label, station count and top song. */
data class WorldTile(
    val key: String,
    val label: String,
    val stationCount: Int,
    val top: LiveSong,
    /** Optional navigation target opened by the tile. */
    val target: Screen? = null,
)
