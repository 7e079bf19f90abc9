/*
 * Holds one parsed hub tab. Only the lists that tab fills are set, and the rest keep empty
 * defaults, page one and no next page.
 */
package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast

data class HubPage(
    val tab: String,
    val shows: List<CatalogPodcast> = emptyList(),
    val books: List<CatalogBook> = emptyList(),
    val rows: List<HubRow> = emptyList(),
    val heading: String? = null,
    val total: Int = 0,
    val page: Int = 1,
    val hasNext: Boolean = false,
)
