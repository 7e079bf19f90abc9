package com.talsatix.shared.search

/**
 * The three search scopes. [kinds] is the result kind filter (null = all).
 */
enum class SearchTab(val kinds: String?) {
    ALL(null),
    /**
     * The radio tab filters on the "station" kind, not "radio".
     */
    RADIO("station"),
    PODCAST("podcast"),
}
