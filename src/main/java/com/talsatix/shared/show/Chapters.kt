package com.talsatix.shared.show

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.safeStream
import com.talsatix.shared.catalog.text
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment

import kotlinx.serialization.json.JsonArray

internal const val MAX_CHAPTERS = 200
internal const val MAX_CHAPTER_TITLE = 200
/**
 * Anchored: the whole id must be 8 to 64 letters, digits, underscores or hyphens.
 */
private val CHAPTER_ID = Regex("^[A-Za-z0-9_-]{8,64}$")

internal fun isChapterId(id: String?): Boolean = id != null && CHAPTER_ID.matches(id)

/**
 * Normalise the `/chapters` response into by-start ordered [EpisodeChapter]s, capped at
 * [MAX_CHAPTERS]. Invalid rows are skipped; duplicate starts keep the first.
 * Missing `items`, a non-array `items`, or an unreadable root returns null.
 */
internal fun parseChapters(body: String, origin: String): List<EpisodeChapter>? {
    val root = catalogData(body) ?: return null
    // A missing or non-array items gives null, unlike an empty list of chapters.
    if (root["items"] !is JsonArray) return null
    // sortedBy is stable, so among rows sharing a start the one earliest in the response survives
    // distinctBy; the cap counts only distinct starts.
    return root.rows("items").mapNotNull { o ->
        val start = o.int("startSeconds") ?: return@mapNotNull null
        if (start < 0) return@mapNotNull null
        // Trimmed again after the cut, so a cut landing just after spaces leaves no trailing
        // blanks; blank titles drop the row.
        val title = o.text("title")?.trim()?.take(MAX_CHAPTER_TITLE)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // Start widens to Long before scaling, so 90 seconds becomes 90000 ms without Int
        // overflow.
        EpisodeChapter(
            startMs = start * 1000L,
            title = title,
            imageUrl = catalogArtwork(o.text("imageUrl"), origin),
            url = safeStream(o.text("url")),
        )
    }
        .sortedBy { it.startMs }
        .distinctBy { it.startMs }
        .take(MAX_CHAPTERS)
}

/** Storage key for one episode's chapter JSON. */
internal fun chaptersKey(podcastId: String, episodeId: String): String =
    "chapters.$podcastId.$episodeId"

/** The GET request for an episode's chapter list; null on malformed ids. */
internal fun chaptersRequest(podcastId: String, episodeId: String, etag: String? = null) =
    if (isChapterId(podcastId) && isChapterId(episodeId))
        catalogGet("/api/v2/podcasts/${pathSegment(podcastId)}/episodes/${pathSegment(episodeId)}/chapters", etag)
    else null

/** An episode's chapters read through [fetch] (the screen fetch: request and cache key), for the
 *  player and the car; empty when the ids are malformed or nothing usable came back. */
fun episodeChapters(podcastId: String, episodeId: String, origin: String, fetch: (SyncRequest, String) -> String?): List<EpisodeChapter> =
    chaptersRequest(podcastId, episodeId)?.let { fetch(it, chaptersKey(podcastId, episodeId)) }?.let { parseChapters(it, origin) }.orEmpty()
