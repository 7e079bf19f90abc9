package com.talsatix.shared.car

import com.talsatix.shared.nearby.nearbyCacheKey

/**
 * Nearby's cache key for the tree root ([nearbyCacheKey] of no coordinates).
 */
internal val NEARBY_AUTO_KEY = nearbyCacheKey(null)

/**
 * Prefix for point-discovery keys.
 */
private const val NEARBY_POINT_KEY_PREFIX = "nearby:p:"
