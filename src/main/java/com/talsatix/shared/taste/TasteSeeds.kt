package com.talsatix.shared.taste

/** Seed ids, genres and artists taken from a taste. */
data class TasteSeeds(
    val seeds: List<String>,
    val genres: List<String>,
    val artists: List<String>,
)
