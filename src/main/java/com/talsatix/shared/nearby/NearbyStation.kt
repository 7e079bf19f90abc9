/*
 * Pairs a catalog station with its parsed distance and match level; a missing, string or negative
 * distance is stored as NaN.
 */
package com.talsatix.shared.nearby

import com.talsatix.shared.catalog.CatalogStation

data class NearbyStation(
    val station: CatalogStation,
    /** NaN = unknown. */
    val distanceKm: Double,
    val match: NearbyMatch,
)
