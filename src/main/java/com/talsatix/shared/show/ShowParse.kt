package com.talsatix.shared.show

import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.episode
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int_
import com.talsatix.shared.catalog.longText
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.plain
import com.talsatix.shared.catalog.podcast
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.safeStream
import com.talsatix.shared.catalog.text
import com.talsatix.shared.transcript.parseTranscript

import kotlinx.serialization.json.JsonObject

/**
 * Matching ignores case; missing or unknown values map to OTHER.
 */
private fun sortOf(raw: String?): ShowSort = when (raw?.lowercase()) {
    "newest" -> ShowSort.NEWEST
    "oldest" -> ShowSort.OLDEST
    "series" -> ShowSort.SERIES
    else -> ShowSort.OTHER
}

/** Parse the show's `podcast` block into the base podcast plus its extra details. */
private fun record(o: JsonObject, origin: String): ShowRecord? {
    val base = podcast(o, origin) ?: return null
    // A negative or missing episodeCount becomes 0.
    return ShowRecord(
        podcast = base,
        description = plain(o, "description"),
        website = safeStream(text(o, "website")),
        language = text(o, "language"),
        category = obj(o, "category")?.let { text(it, "name") },
        episodeCount = int_(o, "episodeCount")?.coerceAtLeast(0) ?: 0,
    )
}

/**
 * Parse a show episodes page, or null when it is invalid.
 * [origin] is passed on to the podcast and episode parsers.
 */
fun parseShowPage(body: String, origin: String): ShowPage? {
    val d = catalogData(body) ?: return null
    val show = record(obj(d, "podcast") ?: return null, origin) ?: return null
    val p = obj(d, "pagination")
    // A missing, zero or negative page number becomes 1.
    val page = (p?.let { int_(it, "page") } ?: 1).coerceAtLeast(1)
    // Episodes that fail to parse are dropped, not failing the page.
    val episodes = rows(d, "episodes").mapNotNull { episode(it, origin) }
    // totalPages is raised to at least page, so page 3 with a reported totalPages of 1 becomes 3
    // of 3.
    return ShowPage(
        show = show,
        episodes = episodes,
        page = page,
        totalPages = (p?.let { int_(it, "totalPages") } ?: 1).coerceAtLeast(page),
        hasNext = p?.let { flag(it, "hasNext") } ?: false,
        sort = sortOf(text(d, "sort")),
    )
}

/**
 * Parse a single episode-level page, or null when invalid. `recommendations`
 * are de-duplicated by slug and capped at 10; [origin] is passed on to the parsers.
 */
fun parseEpisodePage(body: String, origin: String): EpisodeRecord? {
    val d = catalogData(body) ?: return null
    val show = podcast(obj(d, "podcast") ?: return null, origin) ?: return null
    val ep = episode(obj(d, "episode") ?: return null, origin, true) ?: return null
    // Invalid rows are dropped before de-duplication, so the cap of 10 counts distinct valid
    // podcasts; the first row per slug wins.
    val recs = rows(d, "recommendations")
        .mapNotNull { podcast(it, origin) }
        .distinctBy { it.slug }.take(10)
    // The raw episode object is read again for the long-form description, kept beside
    // ep.description.
    val epObj = obj(d, "episode")
    return EpisodeRecord(
        podcast = show,
        episode = ep,
        description = ep.description,
        descriptionHtml = epObj?.let { longText(it, "description") },
        recommendations = recs,
        transcript = parseTranscript(d),
    )
}
