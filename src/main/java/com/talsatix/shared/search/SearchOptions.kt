package com.talsatix.shared.search

/** Sort, verification and drill-down filter options for a search. */
data class SearchOptions(
    val sort: SearchSort = SearchSort.RELEVANCE,
    val verified: Boolean = false,
    val genre: String? = null,
    val country: String? = null,
    val language: String? = null,
) {
    /** How many drill-down filters are set. */
    val filterCount: Int get() = listOfNotNull(genre, country, language).size

    /**
     * Null means no filter of that kind is set.
     */
    fun filter(kind: FilterKind): String? = when (kind) {
        FilterKind.GENRE -> genre
        FilterKind.COUNTRY -> country
        FilterKind.LANGUAGE -> language
    }

    /**
     * Null clears only this filter; sort, verified and the other two filters are copied unchanged.
     */
    fun withFilter(kind: FilterKind, value: String?): SearchOptions = when (kind) {
        FilterKind.GENRE -> copy(genre = value)
        FilterKind.COUNTRY -> copy(country = value)
        FilterKind.LANGUAGE -> copy(language = value)
    }

    /** Drill-down cleared wholesale; sort + verified survive. */
    fun cleared(): SearchOptions = copy(genre = null, country = null, language = null)
}
