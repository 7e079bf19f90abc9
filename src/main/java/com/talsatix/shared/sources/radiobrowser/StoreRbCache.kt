package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.store.LocalStore

/** Cache kept in the local store; a failing store reads as a miss and drops writes. */
public class StoreRbCache(
    /** Re-read on each call. */
    private val store: () -> LocalStore,
) : RbCache {
    override fun get(key: String): Pair<String, Long>? = try {
        store().sourceCache(SOURCE, key)
    } catch (_: RuntimeException) {
        null
    }

    override fun put(key: String, body: String) {
        try {
            store().putSourceCache(SOURCE, key, body)
        } catch (_: RuntimeException) {
            // best-effort
        }
    }

    private companion object {
        /**
         * This keeps these entries apart from other sources in the store's cache.
         */
        const val SOURCE: String = "radioBrowser"
    }
}
