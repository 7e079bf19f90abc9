package com.talsatix.shared.search

/** Outcome of normalizing a search query. */
enum class QueryStatus { EMPTY, SHORT, INVALID, OK }
