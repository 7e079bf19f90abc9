package com.talsatix.shared.catalog

/** Una página servida por Común. */
data class SurfPage(
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val logo: Boolean,
    val play: PlayAction,
    val stationId: String? = null,
    val site: String? = null,
    val genre: String? = null,
    val imp: String? = null,
)
