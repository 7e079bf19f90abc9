package com.talsatix.shared.catalog.stations

/**
 * One station row of the catalogue.
 */
class CatalogRow(
    val id: String,
    val slug: String,
    val name: String,
    val stream: String,
    val logo: String?,
    val logoV: String?,
    val genre: String?,
    val country: String?,
    val cc: String?,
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
    val recOptOut: Boolean,
    val rb: List<String>,
    val v: Long,
)
