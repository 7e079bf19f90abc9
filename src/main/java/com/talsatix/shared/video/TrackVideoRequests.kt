package com.talsatix.shared.video

import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.text
import com.talsatix.shared.net.percentEncode
import com.talsatix.shared.sync.SyncRequest

/** An artist or title longer than this is never sent. */
private const val MAX_FIELD = 300

/**
 * The track video resolver's request. A blank or oversized field yields null with no request
 * sent.
 */
fun trackVideoRequest(artist: String?, title: String): SyncRequest? {
    val a = artist?.trim().orEmpty()
    val t = title.trim()
    // Limits apply after trimming, so padding doesn't count toward MAX_FIELD. A null artist counts
    // as blank.
    if (a.isEmpty() || t.isEmpty() || a.length > MAX_FIELD || t.length > MAX_FIELD) return null
    return catalogGet("/api/v2/tracks/video?artist=${percentEncode(a)}&title=${percentEncode(t)}", null)
}

/**
 * Strictness is the guard: 200 with a validated id is trusted, 404 is a definitive negative, and
 * every other answer collapses into Retry.
 */
fun parseTrackVideo(status: Int, body: String?): VideoAnswer = when (status) {
    // A missing body, a missing field and an invalid id all fall to Retry, never to NotFound.
    200 -> body?.let { catalogData(it) }?.text("videoId")?.let { videoIdOrNull(it) }
        ?.let { VideoAnswer.Found(it) } ?: VideoAnswer.Retry
    404 -> VideoAnswer.NotFound
    else -> VideoAnswer.Retry
}
