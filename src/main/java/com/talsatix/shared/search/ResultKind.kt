package com.talsatix.shared.search

/** The three kinds of search result. */
enum class ResultKind {
    /**
     * Adding a kind forces a new branch in every exhaustive when over ResultKind.
     */
    STATION,
    PODCAST,
    BOOK,
}
