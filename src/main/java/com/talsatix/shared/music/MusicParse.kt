/*
 * Turns catalog response bodies into artist pages and chart pages. parseArtistPage reads the
 * artist object, then builds songs through song, which builds its station chips through station.
 * parseCharts picks a chart kind and builds each entry through chartRow. Bad nested rows are
 * dropped by mapNotNull without failing the page. origin is passed down to each artwork, logo and
 * chart-row helper.
 */
package com.talsatix.shared.music

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.chartRow
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.plain
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.whole
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The cap is applied before invalid rows are dropped, so a page can end up with fewer than 15
 * songs.
 */
private const val MAX_SONGS = 15

private const val MAX_STATIONS = 10

/**
 * Unlike the song and station caps, this cap counts only genres that survive filtering and
 * trimming.
 */
private const val MAX_GENRES = 8

/**
 * Returns null when id, slug or name is missing; a missing or negative play count becomes 0, so -3
 * yields 0.
 */
private fun station(o: JsonObject, origin: String): TopStation? {
    val id = o.text("id") ?: return null
    return TopStation(
        id,
        o.text("slug") ?: return null,
        o.text("name") ?: return null,
        stationLogo(o.text("logoUrl"), id, origin),
        o.text("country"),
        o.int("playCount")?.coerceAtLeast(0) ?: 0,
    )
}

/**
 * A row missing id, slug or title is dropped; rank keeps only positive values, so 0 or -1 becomes
 * null.
 */
private fun song(o: JsonObject, origin: String): ArtistSong? {
    return ArtistSong(
        id = o.text("id") ?: return null,
        slug = o.text("slug") ?: return null,
        title = o.text("title") ?: return null,
        artwork = catalogArtwork(o.text("artworkUrl"), origin),
        totalAirplays = o.whole("totalAirplays")?.coerceAtLeast(0) ?: 0,
        stationCount = o.int("stationCount")?.coerceAtLeast(0) ?: 0,
        rank = o.int("currentRank")?.takeIf { it > 0 },
        topStations =
            o.rows("topStations")
                .take(MAX_STATIONS)
                .mapNotNull { station(it, origin) },
    )
}

/**
 * String-only genre list, trimmed and capped. A JSON `null` (or any non-string element) is skipped.
 */
private fun genres(a: JsonObject): List<String> =
    (a["genres"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.takeIf { s -> s.isNotEmpty() } }
        .take(MAX_GENRES)

/**
 * Parse an artist page. The slug and name are required — a missing one
 * drops the page. `liveKey` passes through verbatim (null when absent).
 */
fun parseArtistPage(
    body: String,
    origin: String,
): ArtistPage? {
    val d = catalogData(body) ?: return null
    // A missing envelope or artist object drops the page, while a missing artist id only becomes
    // an empty string.
    val a = d.obj("artist") ?: return null
    val artist =
        ArtistRecord(
            id = a.text("id").orEmpty(),
            slug = a.text("slug") ?: return null,
            name = a.text("name") ?: return null,
            image = catalogArtwork(a.text("imageUrl"), origin),
            bio = a.plain("bio"),
            genres = genres(a),
            totalAirplays = a.whole("totalAirplays")?.coerceAtLeast(0) ?: 0,
            stationCount = a.int("stationCount")?.coerceAtLeast(0) ?: 0,
            countryCount = a.int("countryCount")?.coerceAtLeast(0) ?: 0,
            liveKey = a.text("liveKey"),
        )
    val songs =
        d.rows("songs")
            .take(MAX_SONGS)
            .mapNotNull { song(it, origin) }
    return ArtistPage(artist, songs)
}

/** Parses a chart response; an unknown or missing kind falls back to songs. */
fun parseCharts(
    body: String,
    origin: String,
): ChartPage? {
    val d = catalogData(body) ?: return null
    // For example, "artists" selects ARTISTS, while "albums" or a missing kind falls back to
    // SONGS.
    val kind = ChartKind.entries.firstOrNull { it.wire == d.text("kind") } ?: ChartKind.SONGS
    val rows =
        d.rows("entries").mapNotNull {
            // Passes true only for artist charts; entries for which chartRow returns null are
            // dropped.
            chartRow(it, origin, kind == ChartKind.ARTISTS)
        }
    return ChartPage(kind, rows)
}
