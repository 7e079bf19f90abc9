package com.talsatix.shared.car

import com.talsatix.shared.nearby.NearbyStation

/**
 * Resolved nearby stations with their provenance. [source] is one of
 * [CACHE], [CATALOG], or [NONE]. This is only the handoff shape. No platform types.
 */
class CarNearby(
    val source: String,
    val stations: List<NearbyStation>,
) {
    /**
     * source is a plain String, so nothing here limits it to these three values.
     */
    companion object {
        const val CACHE = "cache"
        const val CATALOG = "catalog"
        const val NONE = "none"
    }
}
