/*
 * Holds a title, artist, artwork URL and song spot string together.
 */
package com.talsatix.shared.player.titles

class PadMeta(
    val title: String,
    val artist: String,
    val artworkUrl: String,
    val songSpot: String,
)
