/*
 * Immutable value grouping artists, topics and countries; pairs and songs default to empty lists
 * when a caller omits them.
 */
package com.talsatix.shared.taste

data class Deck(
    val wave: String,
    val country: String?,
    val needsCountry: Boolean,
    val artists: List<DeckArtist>,
    val topics: List<String>,
    val countries: List<String>,
    val pairs: List<DeckPair> = emptyList(),
    val songs: List<DeckSong> = emptyList(),
)
