package com.talsatix.shared.catalog.stations

/**
 * The outcome of one catalog-sync run. Carries only scalar sync facts.
 */
sealed interface CatalogRunReport {
    /** The platform policy excluded the catalog. */
    data object Disabled : CatalogRunReport

    /** The catalog is already up to date. */
    data object UpToDate : CatalogRunReport

    /** The run is waiting for a network connection. */
    data object WaitingNetwork : CatalogRunReport

    /** A full snapshot was committed with [rows] rows. */
    data class FullDone(val rows: Int) : CatalogRunReport

    /** A delta sync committed [upserts] upserts and [deletes] deletes over [pages] pages. */
    data class DeltaDone(val upserts: Int, val deletes: Int, val pages: Int) : CatalogRunReport

    /** A full sync is needed. */
    data object NeedsFull : CatalogRunReport

    /** A classified failure. */
    data class Failed(val kind: CatalogFailure) : CatalogRunReport
}
