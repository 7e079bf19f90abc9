package com.talsatix.shared.sources.radiobrowser

/**
 * Cache, která nic neukládá a nic nevrací — každé vyhledání jde mimo cache.
 */
object NoRbCache : RbCache {
    /**
     * Always returns null, so every lookup counts as a cache miss.
     */
    override fun get(key: String): Pair<String, Long>? = null
    override fun put(key: String, body: String) { /* záměrně noop */ }
}
