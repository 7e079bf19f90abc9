package com.talsatix.shared.feed

/** Result of parsing one feed: the show, its episodes and how many items were skipped. */
data class ParsedFeed(
    val show: ParsedShow,
    val episodes: List<ParsedEpisode>,
    val skipped: Int,
)
