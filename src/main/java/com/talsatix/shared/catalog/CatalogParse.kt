package com.talsatix.shared.catalog

import com.talsatix.shared.library.plausiblePublishedAt
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure, platform-free parsing for the public catalog API.
 *
 * Every response is `{ success, data }`. Parsing is defensive: one malformed
 * row is dropped, never a crash, and nothing is fabricated when a field is
 * absent. data.* strings are UNTRUSTED content and are cleaned of control
 * characters and clamped to a bounded length.
 */

/**
 * Catalog text limits, counted in UTF-16 units: [MAX_TEXT] for short fields,
 * [MAX_LONG_TEXT] for long-form descriptions.
 */
private const val MAX_TEXT = 1000
private const val MAX_LONG_TEXT = 20000
/** Defensive ceiling on a clip run length (3600s = 1h). */
private const val MAX_CLIP_SECONDS = 3600L
private const val MS_PER_SECOND = 1000L

/** Clip codes: 1-40 letters, digits, `_` or `-`. */
private val CLIP_CODE = Regex("^[A-Za-z0-9_-]{1,40}$")

/** Station ids the app accepts at its edges: 1-64 printable ASCII characters. */
private val STATION_ID = Regex("^[\\x21-\\x7e]{1,64}\$")

private fun clean(raw: String): String? {
    val sb = StringBuilder()
    for (c in raw) {
        if (c.code < 0x20 || c.code == 0x7f || c.code in 0x80..0x9f) continue
        sb.append(c)
    }
    // Trims before clamping, so the MAX_TEXT budget is not spent on leading spaces; a value that
    // is empty once cleaned reads as absent.
    val s = sb.toString().trim().take(MAX_TEXT)
    return s.ifEmpty { null }
}

// ── tiny JSON accessors (returning null, never throwing) ──────────

fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(::clean)

/**
 * Long-form sanitizer for descriptions: removes control characters, caps the
 * result at [MAX_LONG_TEXT], and returns null for a missing or blank value.
 */
fun JsonObject.longText(key: String): String? {
    val p = this[key] as? JsonPrimitive ?: return null
    if (!p.isString) return null
    // Keep \n (list items / headings) and \t (code indentation); the UI never
    // renders this text as HTML.
    val sb = StringBuilder()
    for (c in p.content) {
        // Same filter as clean() except that \n and \t survive; \r is still dropped. Unlike
        // clean() the text is not trimmed.
        if ((c.code >= 0x20 && c.code != 0x7f && c.code !in 0x80..0x9f) || c == '\n' || c == '\t') sb.append(c)
    }
    val s = sb.toString().take(MAX_LONG_TEXT)
    // Blank means only whitespace is left; non-blank text is returned with its surrounding
    // whitespace intact.
    return s.ifBlank { null }
}

/** Convert the catalog Markdown shape to plain text. */
fun JsonObject.plain(key: String): String? =
    longText(key)?.let(::plainText)?.takeIf { it.isNotEmpty() }

/**
 * Read a whole-number field. Returns null UNLESS the value is an unquoted,
 * finite whole number that round-trips through [Long]. Fractional values
 * (dur 1.5, season 2.5) and quoted strings are rejected. `int` and `whole`
 * share this rule so the season/episode guard inherits it.
 */
fun JsonObject.whole(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
    if (p.isString || p is JsonNull) return null
    // Numeric content is parsed as a double, so 1e3 reads as 1000. A boolean's content ("true")
    // fails here and yields null.
    val d = p.content.toDoubleOrNull() ?: return null
    // 1.5 -> 1 -> 1.0 != 1.5, so it is rejected. 1e30 saturates toLong() and does not compare
    // equal, so it is also rejected.
    return if (d.isFinite() && d == d.toLong().toDouble()) d.toLong() else null
}

/** Read an integer field narrowed to [Int] (null if not a whole number). */
fun JsonObject.int(key: String): Int? {
    val v = whole(key) ?: return null
    // Without the range check, toInt() would wrap 3000000000 to a negative Int.
    return if (v in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) v.toInt() else null
}

/** Read a boolean flag: true only for an unquoted JSON `true`. */
fun JsonObject.flag(key: String): Boolean {
    val p = this[key] as? JsonPrimitive
    // A quoted "true" is a string and reads as false, as does a missing key or null.
    val s = p?.takeIf { !it.isString }?.content
    return s == "true"
}

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.rows(key: String): List<JsonObject> =
    ((this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList())

// ── guards ────────────────────────────────────────────────────────

/**
 * URL guards. Stream URLs arrive from source-controlled metadata, so they are
 * untrusted DATA: [safeStream] keeps only URLs accepted by [parseSafeMediaUrl].
 * [sitePath] keeps only an absolute SITE path (a leading "/" and not the
 * protocol-relative "//", plus a length bound) so no remote URL is ever turned
 * into a first-party navigation target.
 */
fun sitePath(raw: String?): String? {
    if (raw == null) return null
    // "//host/x" would resolve against another host, so it is refused even though it starts with
    // "/".
    if (!raw.startsWith("/") || raw.startsWith("//") || raw.length > 512) return null
    return raw
}

// ── envelope + public entry points ────────────────────────────────

fun catalogData(body: String): JsonObject? {
    // Malformed JSON or a non-object root yields null instead of throwing.
    val root = try { Json.parseToJsonElement(body) as? JsonObject } catch (_: Exception) { null } ?: return null
    // Only an unquoted true passes; "true" as a string, 1 or a missing key all fail the envelope.
    if ((root["success"] as? JsonPrimitive)?.takeIf { !it.isString }?.content != "true") return null
    return root["data"] as? JsonObject
}

fun safeStream(raw: String?): String? {
    // An Ok result that carries no url still yields null.
    val safe = parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok ?: return null
    return safe.url?.href
}

fun station(o: JsonObject, origin: String): CatalogStation? {
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val name = o.text("name") ?: return null
    return CatalogStation(
        id = id,
        slug = slug,
        name = name,
        canonicalPath = sitePath(o.text("canonicalPath")),
        logo = stationLogo(o.text("logoUrl"), id, origin),
        streamUrl = safeStream(o.text("streamUrl")),
        codec = o.text("codec"),
        genre = o.text("genre"),
        city = o.text("city"),
        country = o.text("country"),
    )
}

fun episode(
    o: JsonObject,
    origin: String,
    withDescription: Boolean = false,
): CatalogEpisode? {
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val title = o.text("title") ?: return null
    val audioUrl = safeStream(o.text("audioUrl"))
    val imageUrl = catalogArtwork(o.text("imageUrl"), origin)
    // Zero or negative durations read as unknown.
    val duration = o.whole("durationSeconds")?.takeIf { it > 0 }
    // The description scan is linear in its length, so it is only read when
    // the caller asks for it.
    val description = if (withDescription) o.plain("description") else null
    return CatalogEpisode(
        id = id,
        slug = slug,
        title = title,
        audioUrl = audioUrl,
        image = imageUrl,
        durationSeconds = duration,
        description = description,
        publishedAt = plausiblePublishedAt(o.text("publishedAt")),
        season = o.int("seasonNumber")?.takeIf { it > 0 },
        number = o.int("episodeNumber")?.takeIf { it > 0 },
        type = o.text("type")?.lowercase(),
    )
}

fun podcast(o: JsonObject, origin: String): CatalogPodcast? {
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val title = o.text("title") ?: return null
    return CatalogPodcast(
        id = id,
        slug = slug,
        title = title,
        image = catalogArtwork(o.text("imageUrl"), origin),
        author = o.text("author"),
        latestEpisode = o.obj("latestEpisode")?.let { episode(it, origin) },
    )
}

fun book(o: JsonObject, origin: String): CatalogBook? {
    val id = o.text("id") ?: return null
    val title = o.text("title") ?: return null
    val author = o.text("author")
    val coverUrl = markBookCover(
        catalogArtwork(o.text("coverUrl"), origin),
        o.text("coverKind"),
        id,
        title,
        author,
    )
    return CatalogBook(
        id = id,
        slug = o.text("slug") ?: return null,
        title = title,
        cover = coverUrl,
        author = author,
        chapterCount = o.int("chapterCount")?.coerceAtLeast(0) ?: 0,
    )
}

/** A song row; null when its key, title or artist is missing. */
private fun song(o: JsonObject, origin: String): LiveSong? { return LiveSong(
    key = o.text("key") ?: return null,
    title = o.text("title") ?: return null,
    artist = o.text("artist") ?: return null,
    artwork = catalogArtwork(o.text("artworkUrl"), origin),
    songSlug = o.text("songSlug"),
    artistSlug = o.text("artistSlug"),
    stationCount = o.int("stationCount")?.coerceAtLeast(0) ?: 0,
) }

/** A chart row. Artist rows (no `title`) fall back to the artist as the display line. */
fun chartRow(o: JsonObject, origin: String, artistRow: Boolean = false): LiveChartRow? {
    val rank = o.int("rank") ?: return null
    return LiveChartRow(
        rank = rank,
        prevRank = o.int("prevRank"),
        title = (if (artistRow) o.text("title") ?: o.text("artist") else o.text("title")) ?: return null,
        artist = o.text("artist") ?: return null,
        artwork = catalogArtwork(o.text("artworkUrl"), origin),
        songSlug = o.text("songSlug"),
        artistSlug = o.text("artistSlug"),
        plays = o.int("plays")?.coerceAtLeast(0) ?: 0,
        delta = o.int("delta"),
        isNew = o.flag("isNew"),
        onAirNow = o.int("onAirNow")?.coerceAtLeast(0) ?: 0,
    )
}

private fun hot(o: JsonObject, origin: String): LiveHot? {
    // The NOW data may be partial; the STATION drives the tile. A station that
    // fails to parse SKIPS the tile - never a broken/empty one.
    val st = station(o.obj("station") ?: return null, origin) ?: return null
    val now = o.obj("song")
    // Rank is only checked after the station has parsed.
    return LiveHot(rank = o.int("rank") ?: return null, station = st, nowTitle = now?.text("title"), nowArtist = now?.text("artist"))
}

private fun show(o: JsonObject, origin: String): LiveShow? { return LiveShow(
    rank = o.int("rank") ?: return null,
    title = o.text("title") ?: return null,
    slug = o.text("slug") ?: return null,
    image = catalogArtwork(o.text("imageUrl"), origin),
    minutes = o.int("minutes")?.coerceAtLeast(0) ?: 0,
) }

private fun world(o: JsonObject, origin: String): LiveWorldTile? { return LiveWorldTile(
    type = o.text("type") ?: return null,
    label = o.text("label") ?: return null,
    countryCode = o.text("countryCode"),
    countryPath = sitePath(o.text("countryPath")),
    genreSlug = o.text("genreSlug"),
    stationCount = o.int("stationCount")?.coerceAtLeast(0) ?: 0,
    top = song(o.obj("top") ?: return null, origin) ?: return null,
    countryId = o.text("countryId"),
) }

private fun live(o: JsonObject, origin: String): HomeLive {
    val hero = o.obj("hero")?.let { h ->
        val rule = h.text("rule") ?: return@let null
        val s = h.obj("song")?.let { song(it, origin) }
        val st = h.obj("station")?.let { station(it, origin) }
        // A hero needs at least a song or a station to show.
        if (s == null && st == null) null else LiveHero(rule, s, st)
    }
    return HomeLive(
        hero = hero,
        chart = o.rows("chart").mapNotNull { chartRow(it, origin) },
        hot = o.rows("hotStations").mapNotNull { hot(it, origin) },
        shows = o.rows("shows").mapNotNull { show(it, origin) },
        world = o.rows("world").mapNotNull { world(it, origin) },
    )
}

/**
 * Parse a home `data` envelope into a [HomePage]. Anything that is not the
 * success envelope yields null so the caller reports "can't load" instead of
 * crashing or showing partial junk.
 */
fun parseHomePage(body: String, origin: String): HomePage? {
    val d = catalogData(body) ?: return null
    return HomePage(
        d.rows("stations").mapNotNull { station(it, origin) },
        d.rows("podcasts").mapNotNull { podcast(it, origin) },
        d.rows("audiobooks").mapNotNull { book(it, origin) },
        d.obj("featuredStation")?.let { station(it, origin) },
        d.obj("live")?.let { live(it, origin) },
    )
}

/**
 * Parse a clips envelope into circles, collapsed to one per podcast in
 * response order: the first row per podcast key wins and repeats are dropped.
 * Failed identity checks skip one item instead of emptying the list.
 */
fun parseClips(body: String, origin: String): List<ClipCircle> {
    val d = catalogData(body) ?: return emptyList()
    val seen = HashSet<String>()
    val out = ArrayList<ClipCircle>()
    for (row in d.rows("items")) {
        val code = row.text("code")?.takeIf { CLIP_CODE.matches(it) } ?: continue
        val title = row.text("title") ?: continue
        // A row without podcastId is keyed by its own code, so each such code counts as its own
        // podcast.
        val podcastKey = row.text("podcastId") ?: "code:$code"
        // Dedupe runs only after the code and title checks pass, so an invalid first row cannot
        // claim a podcast key and hide a later valid one.
        if (!seen.add(podcastKey)) continue
        // A missing duration counts as 0; the value is clamped to the 1h
        // ceiling and converted to ms. The fallback lives here (not in
        // [whole]) so a malformed VALUE stays null for every other caller.
        val durationMs = (row.whole("durationSeconds") ?: 0L).coerceIn(0, MAX_CLIP_SECONDS) * MS_PER_SECOND
        out += ClipCircle(
            code = code,
            title = title,
            artwork = catalogArtwork(row.text("artworkUrl"), origin),
            durationMs = durationMs,
            show = row.text("parentTitle"),
        )
    }
    return out
}

/**
 * The opaque engine imp rides on the card so playback can echo it back; only
 * a short plain token is kept.
 */
private val IMP = Regex("^[A-Za-z0-9_-]{1,40}$")

/**
 * Parse a surf envelope into station items: stations that fail to parse, have
 * an unacceptable id or no stream are skipped, duplicate station ids and ids
 * in [skip] collapse, and the first [limit] valid items keep response order.
 */
fun parseSurfItems(
    body: String,
    origin: String,
    skip: Set<String>,
    limit: Int,
): List<SurfItem> {
    val d = catalogData(body) ?: return emptyList()
    // A copy of skip, so the caller's set is not modified while ids are recorded.
    val seen = HashSet(skip)
    val out = ArrayList<SurfItem>()
    for (row in d.rows("items")) {
        // The check sits before each row, so limit <= 0 returns an empty list.
        if (out.size >= limit) break
        val station = station(row.obj("station") ?: continue, origin) ?: continue
        // The STATION_ID pattern excludes spaces and non-ASCII, so ids must be 1-64 printable
        // ASCII characters with no whitespace.
        if (!STATION_ID.matches(station.id) || station.streamUrl == null) continue
        // Only valid, streamable stations reach this point, so a rejected row never claims an id.
        if (!seen.add(station.id)) continue
        val imp = row.text("imp")?.takeIf { IMP.matches(it) }
        // An imp that is missing or fails the pattern leaves the parsed station unchanged.
        out += SurfItem(if (imp != null) station.copy(imp = imp) else station, row.text("reason"))
    }
    return out
}

/** Station-only view of [parseSurfItems]. */
fun parseSurfCards(
    body: String,
    origin: String,
    skip: Set<String>,
    limit: Int,
): List<CatalogStation> =
    parseSurfItems(body, origin, skip, limit).map { it.station }

/** Render structured author names as "First Last, First Last". */
private fun authors(list: JsonElement?): String? = (list as? JsonArray)
    ?.mapNotNull { element ->
        val o = element as? JsonObject ?: return@mapNotNull null
        // An author whose first and last names are both absent is dropped, and an empty list gives
        // null.
        listOfNotNull(o.text("firstName"), o.text("lastName")).joinToString(" ").takeIf { it.isNotEmpty() }
    }
    ?.joinToString(", ")?.takeIf { it.isNotEmpty() }

/** Fold `www.archive.org` URLs onto `https://archive.org`. */
private fun foldArchiveHost(raw: String?): String? {
    if (raw == null) return null
    val prefix = when {
        raw.startsWith("https://", ignoreCase = true) -> "https://"
        raw.startsWith("http://", ignoreCase = true) -> "http://"
        else -> return raw
    }
    val rest = raw.substring(prefix.length)
    return if (rest.startsWith("www.archive.org/", ignoreCase = true)) "https://${rest.substring(4)}" else raw
}

/**
 * Parse an audiobook envelope: the book plus its chapters sorted ascending by
 * `sectionNumber` with duplicates dropped. A chapter needs an id, a title, a
 * safe listen URL and a nonnegative section number; a non-positive playtime is
 * dropped. Genres put primary ones first and keep at most 16.
 */
fun parseBookPage(body: String, origin: String): BookPage? {
    val b = catalogData(body)?.obj("audiobook") ?: return null
    // Chapters are parsed before the book's id and title are checked, so this work may be
    // discarded if those fail.
    val chapters = b.rows("chapters")
        .mapNotNull { c ->
            BookChapter(
                id = c.text("id") ?: return@mapNotNull null,
                title = c.text("title") ?: return@mapNotNull null,
                listenUrl = safeStream(foldArchiveHost(c.text("listenUrl"))) ?: return@mapNotNull null,
                sectionNumber = c.int("sectionNumber")?.takeIf { it >= 0 } ?: return@mapNotNull null,
                playtimeSeconds = c.int("playtime")?.takeIf { it > 0 },
            )
        }
        .sortedBy { it.sectionNumber }
        .distinctBy { it.sectionNumber }
    // The book id and title are required; a missing one rejects the whole page.
    val bookId = b.text("id") ?: return null
    val bookTitle = b.text("title") ?: return null
    val bookAuthor = authors(b["authors"])
    val coverUrl = markBookCover(
        catalogArtwork(b.text("coverUrl"), origin),
        b.text("coverKind"),
        bookId,
        bookTitle,
        bookAuthor,
    )
    val genres = b.rows("genres")
        .mapNotNull {
            BookGenre(
                id = it.text("id") ?: return@mapNotNull null,
                name = it.text("name") ?: return@mapNotNull null,
                slug = it.text("slug") ?: return@mapNotNull null,
                isPrimary = it.flag("isPrimary"),
            )
        }
        .sortedByDescending { it.isPrimary }
        .take(MAX_BOOK_GENRES)
    return BookPage(
        id = bookId,
        slug = b.text("slug") ?: return null,
        title = bookTitle,
        author = bookAuthor,
        cover = coverUrl,
        chapters = chapters,
        description = b.plain("description"),
        language = b.text("language"),
        totalSeconds = b.whole("totalTimeSecs")?.takeIf { it > 0 },
        genres = genres,
        aiNarrationUrl = safeStream(foldArchiveHost(b.text("aiNarrationUrl"))),
    )
}
