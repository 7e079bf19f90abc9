package com.talsatix.shared.catalog

/** Una emisora del surf. */

data class SurfItem(val station: CatalogStation, val reason: String?)
