package com.talsatix.shared.catalog.stations

import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.store.newStoreLock

/**
 * The composed stations catalog: store + read-only reader + the orchestrator,
 * under one host-supplied master flag and the host transport/clock. [run] and
 * [status] short-circuit while the flag is off.
 */
class StationCatalogService(
    private val files: CatalogFiles,
    private val transport: SourceTransport,
    private val catalogEnabled: () -> Boolean,
    private val nowMs: () -> Long,
    private val origin: String = "https://origin.example",
    private val deltaIntervalMs: Long = CatalogRunContext.PHONE_DELTA_INTERVAL_MS,
) {
    val store = StationCatalogStore(files)
    val reader = StationCatalogReader(store, catalogEnabled)
    private val sync = StationCatalogSync(store)
    private val runLock = newStoreLock()
    private var running = false

    /** Wire the reader behind [LocalCatalog]. */
    fun publish() {
        LocalCatalog.reader = reader
    }

    /**
     * One refresh run under [RUN_DEADLINE_MS] (re-entrancy guarded).
     * @param manual passed to the sync as a user-initiated run.
     */
    fun run(manual: Boolean = false): CatalogRunReport {
        if (!catalogEnabled()) return CatalogRunReport.Disabled
        // Only the check-and-set of running is held under the lock. The sync itself runs outside
        // it, so status() and reads are not blocked during a run.
        val acquired = runLock.withLock {
            if (running) false else { running = true; true }
        }
        // An overlapping call does not wait for the run in progress. It returns UpToDate at once.
        if (!acquired) return CatalogRunReport.UpToDate
        return try {
            // The clock is read once, so the deadline is exactly now + 300_000 ms (5 minutes)
            // after the same instant passed as nowMs.
            val now = nowMs()
            sync.runOnce(
                CatalogRunContext(
                    origin = origin,
                    transport = transport,
                    nowMs = now,
                    deadlineMs = now + RUN_DEADLINE_MS,
                    manual = manual,
                    policyCatalogEnabled = true,
                    minDeltaIntervalMs = deltaIntervalMs,
                ),
            )
        } finally {
            // This is cleared even when the sync throws. Otherwise every later run would report
            // UpToDate forever.
            runLock.withLock { running = false }
        }
    }

    fun status(): CatalogStatus {
        if (!catalogEnabled()) {
            return CatalogStatus(disabled = true)
        }
        val meta = store.meta()
        // When the file is unusable, the reported row count is 0 and needsFull is forced true,
        // whatever the meta says.
        val usable = store.usable()
        return CatalogStatus(
            stations = if (usable) reader.count() else 0,
            lastSyncMs = meta?.get("last_sync_ms")?.toLongOrNull(),
            sizeBytes = files.liveSizeBytes(),
            snapshotDue = !usable || meta?.get("needs_full") == "1",
        )
    }

    fun close() = store.close()

    private companion object {
        const val RUN_DEADLINE_MS = 300_000L
    }
}
