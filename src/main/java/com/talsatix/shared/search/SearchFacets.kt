/*
 * Groups facet lists by filter kind; isEmpty is true only when all three lists are empty.
 */
package com.talsatix.shared.search

/** Facet suggestions per filter kind. */
data class SearchFacets(
    val countries: List<Facet> = emptyList(),
    val genres: List<Facet> = emptyList(),
    val languages: List<Facet> = emptyList(),
) {
    fun isEmpty(): Boolean = countries.isEmpty() && genres.isEmpty() && languages.isEmpty()
    /**
     * Exhaustive when, so adding a FilterKind won't compile until mapped here.
     */
    fun of(kind: FilterKind): List<Facet> = when (kind) {
        FilterKind.GENRE -> genres
        FilterKind.COUNTRY -> countries
        FilterKind.LANGUAGE -> languages
    }
}
