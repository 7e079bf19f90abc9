package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.catalogdb.CatalogDatabase
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Shared JVM [CatalogFiles] lifecycle: the live + staging database files in [dir] plus the atomic
 * swap used to install a fresh snapshot. Concrete subclasses supply only the SQLDelight driver factory.
 */
abstract class JvmCatalogFiles(private val dir: File) : CatalogFiles {
    /**
     * Both files sit directly in dir. Live is the installed snapshot and next is the staging
     * snapshot being built.
     */
    val live: File get() = File(dir, "catalog-stations.db")
    val next: File get() = File(dir, "catalog-stations.next.db")

    /** Creates the SQLDelight driver for [file]. */
    protected abstract fun createDriver(file: File): SqlDriver

    /** Optional hook run on the live file after a swap; no-op by default. */
    protected open fun afterSwap(file: File) {}

    override fun openLive(): SqlDriver? = if (live.exists()) createDriver(live) else null

    override fun openNext(): SqlDriver {
        // Drop any leftover staging file and its companions so each new snapshot starts from an
        // empty database.
        discardNext()
        dir.mkdirs()
        return createDriver(next)
    }

    override fun liveSizeBytes(): Long = if (live.exists()) live.length() else 0L

    override fun discardNext() {
        remove(next)
    }

    override fun discardLive() {
        remove(live)
    }

    override fun swap(live: SqlDriver?, next: SqlDriver): SqlDriver {
        // Both drivers are closed before the move so no open handle still points at either file.
        next.close()
        live?.close()
        // Stale -wal, -shm and -journal files are removed so SQLite cannot apply them to the newly
        // moved database.
        companions(this.live).forEach { it.delete() }
        companions(this.next).forEach { it.delete() }
        try {
            Files.move(this.next.toPath(), this.live.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(this.next.toPath(), this.live.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        afterSwap(this.live)
        // Both drivers passed in are now closed, so callers must use this new driver over the
        // installed file.
        return createDriver(this.live)
    }

    private fun remove(file: File) {
        try {
            // Cleanup is best-effort, and the delete results are not checked.
            file.delete()
            companions(file).forEach { it.delete() }
        } catch (_: IOException) {
            // Best-effort cleanup — ignore partial failures.
        }
    }

    private fun companions(file: File): List<File> =
        listOf("-wal", "-shm", "-journal").map { File(file.path + it) }
}

/** The catalog files on SQLite: each file is opened with [JdbcSqliteDriver] and [CatalogDatabase.Schema] (FTS4). */
class SqliteCatalogFiles(dir: File) : JvmCatalogFiles(dir) {
    override fun createDriver(file: File): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties(), CatalogDatabase.Schema)
}
