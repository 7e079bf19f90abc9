package com.talsatix.shared.show

import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.episode
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int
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
        description = o.plain("description"),
        website = safeStream(o.text("website")),
        language = o.text("language"),
        category = o.obj("category")?.let { it.text("name") },
        episodeCount = o.int("episodeCount")?.coerceAtLeast(0) ?: 0,
    )
}

/**
 * Parse a show episodes page, or null when it is invalid.
 * [origin] is passed on to the podcast and episode parsers.
 */
fun parseShowPage(body: String, origin: String): ShowPage? {
    val d = catalogData(body) ?: return null
    val show = record(d.obj("podcast") ?: return null, origin) ?: return null
    val p = d.obj("pagination")
    // A missing, zero or negative page number becomes 1.
    val page = (p?.let { it.int("page") } ?: 1).coerceAtLeast(1)
    // Episodes that fail to parse are dropped, not failing the page.
    val episodes = d.rows("episodes").mapNotNull { episode(it, origin) }
    // totalPages is raised to at least page, so page 3 with a reported totalPages of 1 becomes 3
    // of 3.
    return ShowPage(
        show = show,
        episodes = episodes,
        page = page,
        totalPages = (p?.let { it.int("totalPages") } ?: 1).coerceAtLeast(page),
        hasNext = p?.let { it.flag("hasNext") } ?: false,
        sort = sortOf(d.text("sort")),
    )
}

/**
 * Parse a single episode-level page, or null when invalid. `recommendations`
 * are de-duplicated by slug and capped at 10; [origin] is passed on to the parsers.
 */
fun parseEpisodePage(body: String, origin: String): EpisodeRecord? {
    val d = catalogData(body) ?: return null
    val show = podcast(d.obj("podcast") ?: return null, origin) ?: return null
    val ep = episode(d.obj("episode") ?: return null, origin, true) ?: return null
    // Invalid rows are dropped before de-duplication, so the cap of 10 counts distinct valid
    // podcasts; the first row per slug wins.
    val recs = d.rows("recommendations")
        .mapNotNull { podcast(it, origin) }
        .distinctBy { it.slug }.take(MAX_RECOMMENDATIONS)
    // The raw episode object is read again for the long-form description, kept beside
    // ep.description.
    val epObj = d.obj("episode")
    return EpisodeRecord(
        podcast = show,
        episode = ep,
        description = ep.description,
        descriptionHtml = epObj?.let { it.longText("description") },
        recommendations = recs,
        transcript = parseTranscript(d),
    )
}
