/*
 * Holds one page of a genre's stations, with paging flags and related genre chips.
 */
package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogStation

data class GenrePage(
    val name: String,
    val slug: String,
    val stationCount: Int,
    val page: Int,
    val hasNext: Boolean,
    val stations: List<CatalogStation>,
    val related: List<GenreChip>,
)
