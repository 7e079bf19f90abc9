package com.talsatix.shared.catalog.stations

/**
 * This wraps a finished run report so it can be thrown. It sets no message or cause.
 */
private class Stop(val report: CatalogRunReport) : Exception()
