package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation

/**
 * A station record: the [station] row plus its optional descriptive fields.
 * All of these fields are nullable or defaulted.
 */
data class StationRecord(
    val station: CatalogStation,
    val description: String? = null,
    val website: String? = null,
    val frequency: String? = null,
    val language: String? = null,
    val bitrate: Int? = null,
    val listeners: Int = 0,
    val verified: Boolean = false,
    val placeLabel: String? = null,
    val recordingOptOut: Boolean = false,
    val callSign: String? = null,
    val socials: List<StationSocial> = emptyList(),
)
