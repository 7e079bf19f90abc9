/*
 * Records one point's visit count and its first and last sighting times in milliseconds, as built
 * and updated by visit().
 */
package com.talsatix.shared.nearby

data class PlaceVisit(
    val point: String,
    val visits: Long,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
)
