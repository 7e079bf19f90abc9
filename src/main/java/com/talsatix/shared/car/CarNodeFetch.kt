package com.talsatix.shared.car

/**
 * What an opened node is to fetch: [kind] says what [arg] names (a show, a book,
 * a podcast category or a book genre).
 */
data class CarNodeFetch(val kind: Kind, val arg: String) {
    /**
     * arg alone is ambiguous; the same string is read differently under each kind.
     */
    enum class Kind { SHOW, BOOK, PODCAST_CATEGORY, BOOK_GENRE }
}
