package com.talsatix.shared.library

/**
 * A followed feed: its [id], [slug], display [title] and RSS [feedUrl].
 */
data class FollowedFeed(
    val id: String,
    val slug: String,
    val title: String,
    val feedUrl: String,
)
