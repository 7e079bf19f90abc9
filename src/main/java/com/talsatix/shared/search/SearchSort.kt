package com.talsatix.shared.search

/** Sort order of the results; [param] is the value sent for it. */
enum class SearchSort(val param: String) {
    /**
     * Renaming a constant leaves the sent value unchanged, since only param is sent.
     */
    RELEVANCE("relevance"), POPULARITY("popularity"), NEWEST("newest"),
}
