package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlDriver

/**
 * Access to the live and next catalogue SQLite files; the platform owns the open calls.
 */
interface CatalogFiles {
    /** The live file, or null when none exists yet. */
    fun openLive(): SqlDriver?

    /** The next file, opened for writing. */
    fun openNext(): SqlDriver

    /** Discards the next file. */
    fun discardNext()

    /** Discards the live file. */
    fun discardLive()

    /**
     * Swaps [next] in as the live file in place of [live] and returns the driver
     * to use afterwards.
     */
    fun swap(live: SqlDriver?, next: SqlDriver): SqlDriver

    /** The live file's size in bytes, 0 by default. */
    fun liveSizeBytes(): Long = 0

    /**
     * Separate names keep the next file apart from the live one until swap puts it in place.
     */
    companion object {
        const val LIVE_NAME = "catalog-stations.db"
        const val NEXT_NAME = "catalog-stations.next.db"
    }
}
