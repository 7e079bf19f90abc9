/*
 * Bundles a basis, a list of stations and a nullable cursor string.
 */
package com.talsatix.shared.nearby

data class NearbyWindow(
    val basis: NearbyBasis,
    val stations: List<NearbyStation>,
    val nextCursor: String?,
)
