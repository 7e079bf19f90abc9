package com.talsatix.shared.browse

/** One row of the country list. */
data class CountryRow(
    val id: String,
    val code: String,
    val name: String,
    val region: String,
    val stationCount: Int,
)
