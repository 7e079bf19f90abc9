package com.talsatix.shared.catalog.stations

/**
 * One station from the catalog.
 *
 * `distanceKm` defaults to null when no distance is known.
 */
data class CatalogStation(
    val id: String,
    val slug: String,
    val name: String,
    val streamUrl: String,
    val logo: String?,
    val logoVersion: String?,
    val genre: String?,
    val country: String?,
    val countryCode: String?,
    val language: String?,
    val state: String?,
    val city: String?,
    val callSign: String?,
    val frequency: String?,
    val lat: Double?,
    val lon: Double?,
    val bitrate: Int?,
    val codec: String?,
    val listeners: Int,
    val recordingOptOut: Boolean,
    val distanceKm: Double? = null,
)
