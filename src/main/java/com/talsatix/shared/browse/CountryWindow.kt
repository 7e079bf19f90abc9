package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogStation

/** One keyset window of a country's stations. */
data class CountryWindow(
    val stations: List<CatalogStation>,
    val total: Int,
    val nextCursor: String?,
    val hasMore: Boolean,
)
