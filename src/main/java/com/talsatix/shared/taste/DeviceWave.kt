package com.talsatix.shared.taste

import com.talsatix.shared.catalog.MediaFilter

/** The seed sent to the wave endpoint. */
data class DeviceWave(
    val id: String,
    val media: MediaFilter,
    val country: String?,
    val artists: List<String>,
    val genres: List<String>,
    val atMs: Long,
)
