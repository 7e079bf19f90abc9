package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode

/**
 * One page of a show's episodes, in the order given by [sort].
 */
data class ShowPage(
    val show: ShowRecord,
    val episodes: List<CatalogEpisode>,
    val page: Int,                     // 1-based
    val totalPages: Int,
    val hasNext: Boolean,
    val sort: ShowSort,
)
