/*
 * Turns a station page's response body into two views: a StationRecord holding the station's own
 * fields, and a StationProfileView holding now-playing, recent tracks, related stations and
 * profile text. Both entry points first get the data object from catalogData and then its
 * "station" object, and return null if either is missing. The track and related helpers convert
 * nested rows and return null when a required field is absent, so those rows are dropped. The
 * origin argument is passed through to the logo and artwork builders.
 */
package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.safeStream
import com.talsatix.shared.catalog.sitePath
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.catalog.text
import com.talsatix.shared.video.videoIdOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Applied after invalid rows are dropped, so up to 8 usable tracks are kept.
 */
private const val MAX_RECENT = 8

/**
 * Like MAX_RECENT, this counts only socials that passed the filters.
 */
private const val MAX_SOCIALS = 8

/**
 * Drops nulls and repeated parts, keeping first-seen order, for example ("Austin", "Texas", null)
 * gives "Austin, Texas"; when every part is null it gives null, not an empty string.
 */
private fun joinParts(vararg parts: String?): String? = parts.filterNotNull().distinct().joinToString(", ").ifEmpty { null }

/** Keeps only absolute http(s) web addresses. */
private fun webAddress(raw: String?): String? = raw?.takeIf { it.startsWith("https://") || it.startsWith("http://") }

/** Parses a station page's data. Null when not the expected shape. */
fun parseStationPage(
    body: String,
    origin: String,
): StationRecord? {
    val data = catalogData(body) ?: return null
    val station = data.obj("station") ?: return null
    val location = station.obj("location")
    // The returns inside these arguments exit parseStationPage itself, so a missing id, slug or
    // name makes the whole result null.
    val snapshot =
        CatalogStation(
            id = station.text("id") ?: return null,
            slug = station.text("slug") ?: return null,
            name = station.text("name") ?: return null,
            logo = stationLogo(station.text("logo"), station.text("id"), origin),
            streamUrl = safeStream(station.text("streamUrl")),
            codec = station.text("codec"),
            genre = station.text("genre"),
            city = location?.let { it.text("city") },
            country = station.text("country"),
        )
    // A bitrate of 0 or below becomes null, while listeners are clamped: -5 gives 0 and a missing
    // value also gives 0.
    return StationRecord(
        station = snapshot,
        description = station.text("description"),
        website = webAddress(station.text("website")),
        frequency = station.text("frequency"),
        language = station.text("language"),
        bitrate = station.int("bitrate")?.takeIf { it > 0 },
        listeners = station.int("listeners")?.coerceAtLeast(0) ?: 0,
        verified = station.flag("verified"),
        placeLabel = joinParts(location?.let { it.text("city") }, location?.let { it.text("state") }, station.text("country")),
        recordingOptOut = station.flag("recordingOptOut"),
        callSign = station.text("callSign"),
        socials = station.rows("socialLinks").mapNotNull { row ->
            val url = row.text("url")?.takeIf { it.startsWith("https://") } ?: return@mapNotNull null
            // Rows without an https url or a platform are skipped before take; website, by
            // contrast, also accepts http.
            StationSocial(platform = row.text("platform") ?: return@mapNotNull null, label = row.text("label"), url = url)
        }.take(MAX_SOCIALS),
    )
}

private fun track(
    row: JsonObject,
    origin: String,
): TrackRow? {
    // A row without a title yields null and is dropped by the callers' mapNotNull.
    val title = row.text("title") ?: return null
    return TrackRow(
        title = title,
        artist = row.text("artist"),
        artwork = catalogArtwork(row.text("artworkUrl"), origin),
        songSlug = row.text("songSlug"),
        artistSlug = row.rows("artists").firstNotNullOfOrNull { it.text("slug") },
        videoId = videoIdOrNull(row.text("videoId")),
    )
}

/**
 * Keys the logo on the slug rather than an id; a missing meta becomes an empty string.
 */
private fun related(
    row: JsonObject,
    origin: String,
): RelatedStation? {
    val slug = row.text("slug")?.takeIf(::isStationSlug) ?: return null
    return RelatedStation(slug, row.text("name") ?: return null, stationLogo(row.text("logoUrl"), slug, origin), row.text("meta").orEmpty())
}

/** Parses a station page's data into a [StationProfileView]. Null when not the expected shape. */
fun parseStationProfile(
    body: String,
    origin: String,
): StationProfileView? {
    val data = catalogData(body) ?: return null
    val station = data.obj("station") ?: return null
    // Missing onAir, live or related data gives null or empty lists instead of failing. For
    // genres, only string values are kept, trimmed and with empty ones removed, for example ["
    // Jazz ", 3, ""] gives ["Jazz"].
    return StationProfileView(
        nowPlaying = data.obj("onAir")?.let { it.obj("nowPlaying") }?.let { track(it, origin) },
        recent = (data.obj("live")?.let { it.rows("recent") } ?: emptyList()).mapNotNull { track(it, origin) }.take(MAX_RECENT),
        related = data.rows("related").mapNotNull { related(it, origin) },
        about = station.text("about"),
        genres =
            (station["genres"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.takeIf { s -> s.isNotEmpty() } }
                .orEmpty(),
        locationLabel = station.obj("location")?.let { it.text("label") },
        canonicalPath = sitePath(station.text("canonicalPath")),
    )
}
