package com.talsatix.shared.catalog.stations

/**
 * App-wide access to this device's local station catalog. Null until a reader is set.
 */
object LocalCatalog {
    /**
     * Callers go through a safe call, so a null reader yields empty results.
     */
    var reader: StationCatalogReader? = null
}
