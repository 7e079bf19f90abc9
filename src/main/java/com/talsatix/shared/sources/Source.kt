package com.talsatix.shared.sources

/**
 * A fetch source. [key] is its stable wire key; policy compares [Source] values, never
 * each other's strings.
 */
enum class Source(val key: String) {
    APPLE("apple"),
    RADIO_BROWSER("radioBrowser"),
    FEED("feeds"),
    TITLE_RULES("titleRules"),
    DEEZER("deezer"),
}
