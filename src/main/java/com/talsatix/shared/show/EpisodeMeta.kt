package com.talsatix.shared.show

/**
 * Episode metadata from the feed. A missing value is null.
 */
data class EpisodeMeta(
    val season: Int?,
    val number: Int?,
    val kind: EpisodeKind,
    val seconds: Long?,
)
