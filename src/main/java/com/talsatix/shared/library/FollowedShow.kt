package com.talsatix.shared.library

/**
 * A followed show with its optional [slug] and [artwork].
 */
data class FollowedShow(
    val id: String,
    val slug: String?,
    val title: String,
    val artwork: String?,
)
