package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.catalogdb.CatalogDatabase
import com.talsatix.shared.catalogdb.CatalogQueries
import com.talsatix.shared.store.newStoreLock

/**
 * SQLDelight access to the catalog file. Operations fail closed: a live file
 * that cannot be opened is discarded, and query errors read as absent.
 *
 * Queries run under one lock and lazily (re)open the live driver, so the
 * staged [swapIn] is serialized against them.
 */
class StationCatalogStore(private val files: CatalogFiles) {
    private val lock = newStoreLock()
    private var driver: SqlDriver? = null
    private var db: CatalogDatabase? = null
    private var opened = false

    /** Open once; a file that fails to open is discarded. */
    private fun ensureOpen() {
        if (opened) return
        // This is set before the attempt, so a file that fails to open is discarded once and not
        // retried on every query. db stays null, and queries return null/false until close()
        // resets the flag.
        opened = true
        val opening = try {
            files.openLive()
        } catch (e: Exception) {
            files.discardLive()
            null
        }
        opening?.let { d ->
            driver = d
            db = CatalogDatabase(d)
        }
    }

    fun meta(): Map<String, String>? = lock.withLock {
        ensureOpen()
        val q = db?.catalogQueries ?: return@withLock null
        try {
            q.metaAll().executeAsList().associate { it.k to it.v }
        } catch (e: Exception) {
            null
        }
    }

    /** Usable = schema meta correct and the row count positive. */
    fun usable(): Boolean = lock.withLock {
        ensureOpen()
        val q = db?.catalogQueries ?: return@withLock false
        try {
            q.metaGet("schema").executeAsOneOrNull() == "1" &&
                q.rowCount().executeAsOne() > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Run a read query; null when the schema is not current or the query
     * fails. The schema guard is atomic with [block], so a concurrent
     * [swapIn] can never pair a stale schema check with a new generation.
     */
    fun <T> read(block: (CatalogQueries) -> T): T? = lock.withLock {
        ensureOpen()
        val d = db ?: return@withLock null
        try {
            if (d.catalogQueries.metaGet("schema").executeAsOneOrNull() != "1") {
                return@withLock null
            }
            block(d.catalogQueries)
        } catch (e: Exception) {
            null
        }
    }

    /** Run [block] in a transaction; false when the catalog is not open. */
    internal fun transaction(block: (CatalogQueries) -> Unit): Boolean = lock.withLock {
        ensureOpen()
        val d = db ?: return@withLock false
        // Unlike read and meta, exceptions from block or the transaction propagate to the caller.
        d.transaction { block(d.catalogQueries) }
        true
    }

    /** Promote a staged next file, handing the live driver to [CatalogFiles.swap]. */
    internal fun swapIn(next: SqlDriver) = lock.withLock {
        ensureOpen()
        // The old handles are dropped before the swap, so a failed swap never leaves a closed or
        // replaced driver in use.
        val old = driver
        driver = null
        db = null
        try {
            val fresh = files.swap(old, next)
            driver = fresh
            db = CatalogDatabase(fresh)
        } catch (e: Exception) {
            // Resetting the flag makes the next operation reopen whatever live file the failed
            // swap left behind.
            opened = false
            throw e
        }
    }

    internal fun openNext(): SqlDriver = files.openNext()

    internal fun discardNext() = files.discardNext()

    /** Destructive reset: drops the live file and leaves the store without reopening it. */
    fun clear() = lock.withLock {
        runCatching { driver?.close() }
        driver = null
        db = null
        files.discardLive()
        // Marking the store opened stops ensureOpen from reopening the discarded file. The store
        // stays empty until close() clears the flag.
        opened = true
    }

    /** Releases the driver; the next operation reopens the live file. */
    fun close() = lock.withLock {
        runCatching { driver?.close() }
        driver = null
        db = null
        opened = false
    }
}
