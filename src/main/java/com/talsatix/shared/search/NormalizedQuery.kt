/*
 * Pairs query text with the QueryStatus reported for it.
 */
package com.talsatix.shared.search

data class NormalizedQuery(
    val text: String,
    val status: QueryStatus,
)
