package com.talsatix.shared.sources.radiobrowser

/**
 * Minimální kontrakt cache pro vyhledání.
 */
interface RbCache {
    /**
     * Returns null on a miss; otherwise returns the stored body paired with a Long.
     */
    fun get(key: String): Pair<String, Long>?
    fun put(key: String, body: String)
}
