package com.talsatix.shared.radioguide

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.plain
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.station
import com.talsatix.shared.catalog.text
import com.talsatix.shared.station.minutesOf
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonObject

/**
 * Radio Guide — parsing of the day-by-day on-air schedule from the catalog backend.
 */

/** Cache identity of one day's document. */
fun radioGuideKey(day: Int): String = "radioguide.day.$day"

/**
 * The day-page request, or null for a day outside 0..6.
 */
fun radioGuideRequest(day: Int, etag: String?): SyncRequest? =
    if (day in 0..6)
        catalogGet("/api/v2/radio-guide/page?day=$day", etag) else null

/** Comma-joined names of the city, state and country, or null when none is known. */
private fun JsonObject.placeOf(): String? {
    // Parts without a name are skipped, so a row with only a country yields just that name.
    val parts = listOf("city", "state", "country").mapNotNull { key -> obj(key)?.text("name") }
    return if (parts.isNotEmpty()) parts.joinToString(", ") else null
}

/**
 * Null when id, slug or name is missing; stations that do not resolve are dropped without failing
 * the show.
 */
private fun guideShow(o: JsonObject, origin: String): GuideShow? {
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val name = o.text("name") ?: return null
    return GuideShow(
        id = id,
        slug = slug,
        name = name,
        // Description normalised to plain text.
        description = o.plain("description"),
        image = catalogArtwork(o.text("imageUrl"), origin),
        hosts = o.text("hosts"),
        genre = o.text("genre"),
        featured = o.flag("isFeatured"),
        place = o.placeOf(),
        stations = o.rows("stations").mapNotNull { s ->
            station(s, origin)?.let { GuideStation(it, s.flag("isPrimary")) }
        },
    )
}

/**
 * Null drops the row when the id, show, start, end or a non-blank timezone is missing.
 */
private fun guideEntry(o: JsonObject, origin: String): GuideEntry? {
    val id = o.text("id") ?: return null
    val show = o.obj("show")?.let { guideShow(it, origin) } ?: return null
    val start = minutesOf(o.text("startTime")) ?: return null
    // A missing/garbled end drops the row; an end at or before the start runs past midnight.
    val endRaw = minutesOf(o.text("endTime")) ?: return null
    // E.g. start 1380 and end 60 give 1500; an end equal to the start gives a full 24 hours.
    val end = if (endRaw > start) endRaw else endRaw + 1440
    val timezone = o.text("timezone")?.takeIf { it.isNotBlank() } ?: return null
    return GuideEntry(id, start, end, timezone, show)
}

/**
 * The day document, or null when the body is not a catalog document for the requested day.
 */
fun parseRadioGuide(body: String, origin: String, day: Int): GuideDay? {
    val data = catalogData(body) ?: return null
    // A body for a different day is rejected rather than shown as this one.
    if (data.int("day") != day) return null
    return GuideDay(
        day = day,
        entries = data.rows("shows")
            .mapNotNull { guideEntry(it, origin) }
            // Order by start minute, ties by show name.
            .sortedWith(compareBy<GuideEntry>({ it.startMin }, { it.show.name })),
    )
}

/**
 * The station a row opens: a playable primary station first, else the first playable one.
 * Null when no listed station is playable.
 */
fun playTargetOf(stations: List<GuideStation>): GuideStation? =
    stations.firstOrNull { it.primary && it.playable }
        ?: stations.firstOrNull { it.playable }
