/*
 * Holds an artist's id, slug, name and optional details; nullable fields default to null, counts
 * to zero and genres to empty.
 */
package com.talsatix.shared.music

data class ArtistRecord(
    val id: String,
    val slug: String,
    val name: String,
    val image: String? = null,
    val bio: String? = null,
    val genres: List<String> = emptyList(),
    val totalAirplays: Long = 0,
    val stationCount: Int = 0,
    val countryCount: Int = 0,
    val liveKey: String? = null,
)
