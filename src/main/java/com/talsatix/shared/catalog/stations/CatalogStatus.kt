package com.talsatix.shared.catalog.stations

/** Summary of the local catalog state. */
data class CatalogStatus(
    val stations: Int = 0,
    val lastSyncMs: Long? = null,
    val sizeBytes: Long = 0,
    /** True when a fresh snapshot is due. */
    val snapshotDue: Boolean = false,
    /** True when the catalog is disabled. */
    val disabled: Boolean = false,
)
