package com.talsatix.shared.show

/**
 * One chapter marker from `GET /api/v2/podcasts/{podcastId}/episodes/{episodeId}/chapters`.
 */
data class EpisodeChapter(
    val startMs: Long,
    val title: String,
    val imageUrl: String?,
    val url: String?,
)
