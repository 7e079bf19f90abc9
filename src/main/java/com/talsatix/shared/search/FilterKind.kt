/*
 * Names the three filter kinds SearchFacets and SearchOptions switch on.
 */
package com.talsatix.shared.search

enum class FilterKind { GENRE, COUNTRY, LANGUAGE }
