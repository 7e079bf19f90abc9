package com.talsatix.shared.download

/** A book's offline progress. */
data class BookSummary(val total: Int, val done: Int, val active: Int, val failed: Int)
