package com.talsatix.shared.catalog.stations

/** Catalogue metadata keys and the schema version. */
object CatalogMeta {
    const val SCHEMA = "schema"
    const val VERSION = "version"
    const val CURSOR = "cursor"
    const val BASE_BUILT_MS = "base_built_ms"
    const val LAST_SYNC_MS = "last_sync_ms"
    const val NEEDS_FULL = "needs_full"

    /**
     * The expected value stored under the SCHEMA key.
     */
    const val SCHEMA_VERSION = "1"
}
