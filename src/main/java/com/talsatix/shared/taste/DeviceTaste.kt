package com.talsatix.shared.taste

/**
 * Equality compares all five fields by value; wave may be null.
 */
data class DeviceTaste(
    val stations: List<TasteStation>,
    val genres: List<TasteGenre>,
    val artists: List<TasteArtist>,
    val wave: DeviceWave?,
    val signals: Int,
)
