package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int_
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

private const val MAX_RECENT = 8

private const val MAX_SOCIALS = 8

/**
 * Drops nulls and repeats before joining, so city "Lima", no state and country "Lima" gives
 * "Lima". With no parts left, the result is null rather than an empty string.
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
    val station = obj(data, "station") ?: return null
    val location = obj(station, "location")
    // A missing id, slug or name returns null from the whole function, not just from this
    // snapshot.
    val snapshot =
        CatalogStation(
            id = text(station, "id") ?: return null,
            slug = text(station, "slug") ?: return null,
            name = text(station, "name") ?: return null,
            logoUrl = stationLogo(text(station, "logo"), text(station, "id"), origin),
            streamUrl = safeStream(text(station, "streamUrl")),
            codec = text(station, "codec"),
            genre = text(station, "genre"),
            city = location?.let { text(it, "city") },
            country = text(station, "country"),
        )
    // A bitrate of zero or less becomes null. Listeners are clamped to zero or more, and zero is
    // used when the field is absent.
    return StationRecord(
        station = snapshot,
        about = text(station, "description"),
        website = webAddress(text(station, "website")),
        frequency = text(station, "frequency"),
        language = text(station, "language"),
        bitrate = int_(station, "bitrate")?.takeIf { it > 0 },
        listeners = int_(station, "listeners")?.coerceAtLeast(0) ?: 0,
        verified = flag(station, "verified"),
        locationLabel = joinParts(location?.let { text(it, "city") }, location?.let { text(it, "state") }, text(station, "country")),
        recordingOptOut = flag(station, "recordingOptOut"),
        callSign = text(station, "callSign"),
        socials = rows(station, "socialLinks").mapNotNull { row ->
            val url = text(row, "url")?.takeIf { it.startsWith("https://") } ?: return@mapNotNull null
            // Rows without an https url or a platform are dropped before the MAX_SOCIALS cap, so
            // only usable links count toward it.
            StationSocial(platform = text(row, "platform") ?: return@mapNotNull null, label = text(row, "label"), url = url)
        }.take(MAX_SOCIALS),
    )
}

private fun track(
    row: JsonObject,
    origin: String,
): TrackRow? {
    // A track without a title is left out of nowPlaying and the recent list.
    val title = text(row, "title") ?: return null
    return TrackRow(
        title = title,
        artist = text(row, "artist"),
        artworkUrl = catalogArtwork(text(row, "artworkUrl"), origin),
        songSlug = text(row, "songSlug"),
        artistSlug = rows(row, "artists").firstNotNullOfOrNull { text(it, "slug") },
        videoId = videoIdOrNull(text(row, "videoId")),
    )
}

private fun related(
    row: JsonObject,
    origin: String,
): RelatedStation? {
    // Rows whose slug fails isStationSlug or that have no name are skipped rather than failing the
    // page.
    val slug = text(row, "slug")?.takeIf(::isStationSlug) ?: return null
    return RelatedStation(slug, text(row, "name") ?: return null, stationLogo(text(row, "logoUrl"), slug, origin), text(row, "meta").orEmpty())
}

/** Parses a station page's data into a [StationProfileView]. Null when not the expected shape. */
fun parseStationProfile(
    body: String,
    origin: String,
): StationProfileView? {
    val data = catalogData(body) ?: return null
    val station = obj(data, "station") ?: return null
    // Recent tracks are filtered before MAX_RECENT is applied. Genres keep only non-blank string
    // entries, trimmed.
    return StationProfileView(
        nowPlaying = obj(data, "onAir")?.let { obj(it, "nowPlaying") }?.let { track(it, origin) },
        recent = (obj(data, "live")?.let { rows(it, "recent") } ?: emptyList()).mapNotNull { track(it, origin) }.take(MAX_RECENT),
        related = rows(data, "related").mapNotNull { related(it, origin) },
        about = text(station, "about"),
        genres =
            (station["genres"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.takeIf { s -> s.isNotEmpty() } }
                .orEmpty(),
        locationLabel = obj(station, "location")?.let { text(it, "label") },
        canonicalPath = sitePath(text(station, "canonicalPath")),
    )
}
