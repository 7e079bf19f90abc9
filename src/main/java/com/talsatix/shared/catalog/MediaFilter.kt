package com.talsatix.shared.catalog

/**
 * The media-type filter, keyed by its [wire] value. [fromWire] maps an unknown or missing value to [ALL].
 */
enum class MediaFilter(val wire: String) {
    ALL("all"),
    RADIO("radio"),
    PODCASTS("podcast"),
    BOOKS("book");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Radio" also falls back to ALL.
         */
        fun fromWire(text: String?): MediaFilter = entries.firstOrNull { it.wire == text } ?: ALL
    }
}
