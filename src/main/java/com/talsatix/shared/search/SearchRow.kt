package com.talsatix.shared.search

/**
 * One normalised search result row. [image] and [meta] are optional; [verified]
 * defaults to false.
 */
data class SearchRow(
    val kind: ResultKind,
    val id: String,
    val slug: String,
    val title: String,
    val image: String? = null,
    val meta: String? = null,
    val sitePath: String,
    val verified: Boolean = false,
)
