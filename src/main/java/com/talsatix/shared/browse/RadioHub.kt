package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogStation

/** Assembled hub payload. */
data class RadioHub(
    val trending: List<CatalogStation>,
    val genres: List<GenreChip>,
    val countries: List<HubCountry>,
)
