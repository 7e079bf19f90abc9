/*
 * Immutable artist entry with key, display name, image (may be null), genre and rank.
 */
package com.talsatix.shared.taste

data class DeckArtist(
    val key: String,
    val name: String,
    val image: String?,
    val genre: String,
    val rank: Int,
)
