package com.talsatix.shared.catalog

/** Shuffle-feed state: the current wave, the media filter, the fetched pages,
 *  the liked and noped ids, and whether a next page was requested or the feed
 *  ran out. */
data class SurfState(
    val wave: String,
    val media: MediaFilter,
    val pages: List<SurfPage>,
    val liked: List<String> = emptyList(),
    val nope: List<String> = emptyList(),
    val requested: Boolean = false,
    val exhausted: Boolean = false,
)
