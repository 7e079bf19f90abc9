/*
 * Holds one song row for an artist page, with airplay totals, optional chart rank and capped
 * station chips.
 */
package com.talsatix.shared.music

data class ArtistSong(
    val id: String,
    val slug: String,
    val title: String,
    val artwork: String? = null,
    val totalAirplays: Long = 0,
    val stationCount: Int = 0,
    val rank: Int? = null,
    /** Capped station chips. */
    val topStations: List<TopStation> = emptyList(),
)
