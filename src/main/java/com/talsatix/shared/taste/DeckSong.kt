/*
 * Immutable song entry with title, artist, artistKey and an artwork string that cannot be null.
 */
package com.talsatix.shared.taste

data class DeckSong(
    val key: String,
    val title: String,
    val artist: String,
    val artistKey: String,
    val artwork: String,
)
