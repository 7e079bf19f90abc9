package com.talsatix.shared.search

/** One page of search results. */
data class SearchPage(
    val query: String,
    val page: Int,
    val total: Int,
    val rows: List<SearchRow>,
    val facets: SearchFacets = SearchFacets(),
)
