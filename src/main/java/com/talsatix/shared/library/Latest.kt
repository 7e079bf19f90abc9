package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Latest feed: the recent episodes of followed shows.
//
// Everything here is PURE (no I/O): merging freshly fetched feeds with kept
// rows, ranking, badges, pins and the cross-launch cache encoding.

// Latest covers the last 30 days, not the calendar month.
const val LATEST_WINDOW_MS: Long = 30L * 86_400_000L
// Hard row ceiling so the list stays renderable for heavy follow lists.
const val LATEST_MAX_ROWS = 100
// "From your shows" is one freshest episode per followed show: cap it at the
// N shows with the newest episodes.
const val FROM_SHOWS_MAX = 20
// Row cap for the cross-launch Latest cache, so the stored string stays small.
const val LATEST_CACHE_MAX = 400
// Latest re-polls the network at most once per this window.
const val LATEST_REFRESH_MS: Long = 30L * 60_000L
// The settings key the Latest cache blob lives under.
const val LATEST_CACHE_SETTING: String = "latest.cache.v1"

// CAPS: pinned shows sort first (capped), big-number badges read "99+",
// played episodes never badge (unplayedByShow excludes them).
const val PIN_MAX: Int = 50
const val BADGE_MAX: Int = 99

// RFC3339 → epoch millis, no platform date APIs. Parses
// `YYYY-MM-DDTHH:MM:SS[.frac](Z|±HH:MM)`; the whole string must match.
private val RFC3339: Regex =
    Regex("""(\d{4})-(\d{2})-(\d{2})[Tt ](\d{2}):(\d{2}):(\d{2})(\.\d+)?([Zz]|[+-]\d{2}:\d{2})?""")

fun rfc3339Ms(raw: String?): Long? {
    if (raw == null) return null
    val m = RFC3339.matchEntire(raw.trim()) ?: return null
    val y = m.groupValues[1].toInt()
    val mo = m.groupValues[2].toInt()
    val d = m.groupValues[3].toInt()
    val h = m.groupValues[4].toInt()
    val mi = m.groupValues[5].toInt()
    val s = m.groupValues[6].toInt()
    val frac = m.groupValues[7]
    val zone = m.groupValues[8]
    if (mo !in 1..12 || d !in 1..31 || h > 23 || mi > 59 || s > 60) return null
    // Days since the epoch for the civil date.
    val days = daysFromCivil(y, mo, d)
    // A leap second (60) is clamped to 59. days is a Long, so the arithmetic does not overflow
    // Int.
    var ms = (((days * 24 + h) * 60 + mi) * 60L + s.coerceAtMost(59)) * 1000L
    // Fraction → milliseconds (truncate past 3 digits — no rounding needed).
    if (frac.isNotEmpty()) {
        // The group keeps its leading dot. ".5" gives "500" (500 ms); ".123456" gives "123".
        val digits = frac.drop(1).padEnd(3, '0').take(3)
        ms += digits.toLong()
    }
    // Offset → subtract to get UTC.
    if (zone.isNotEmpty() && zone != "Z" && zone != "z") {
        val sign = if (zone[0] == '-') -1 else 1
        val z = zone.substring(1)
        // "+05:30" gives 5*60 + 30 = 330 minutes, so 19,800,000 ms is subtracted.
        val offMin = z.substring(0, 2).toLong() * 60 + z.substring(3, 5).toLong()
        ms -= sign * offMin * 60_000
    }
    return ms
}

// Some feeds advertise impossible future dates. Treat them as missing
// metadata instead of letting one episode jump ahead of real dates.
fun plausiblePublishedAt(raw: String?, nowMs: Long = ocNowMs()): String? {
    val parsed = rfc3339Ms(raw) ?: return null
    // Allow one day of slack for clock and timezone skew.
    if (parsed > nowMs + 86_400_000L) return null
    // The raw string is returned, not a normalised form.
    return raw
}

private fun daysFromCivil(y: Int, m: Int, d: Int): Long {
    val yy = (if (m <= 2) y - 1 else y).toLong()
    // Floor division into 400-year eras of 146,097 days; the minus 399 keeps negative years
    // rounding down, not toward zero.
    val era = (if (yy >= 0) yy else yy - 399) / 400
    val yoe = yy - era * 400
    // Day of year counted from March, so a leap day falls last. April 1 gives (153*1+2)/5 + 0 =
    // 31.
    val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // Shifting the count so day 0 is the Unix epoch lets earlier dates come out negative.
    return era * 146_097 + doe - 719_468
}

// ---------------------------------------------------------------------------
// The merge. Fresh slices WIN: kept rows only count for shows this poll did
// not reach. A followed show's row is listed when it is inside the window, or
// when it is that show's newest dated, audio-bearing episode overall, so a
// show that stopped updating still keeps its latest episode. Each episode id
// appears once; newest first, capped at LATEST_CACHE_MAX.
// ---------------------------------------------------------------------------
fun mergeLatest(
    fresh: List<LatestSlice>,
    keep: List<LatestEpisode>,
    followed: Set<String>,
    nowMs: Long,
): List<LatestEpisode> {
    val seen = HashSet<String>()
    val out = ArrayList<LatestEpisode>()
    // Shows this poll reached; their kept rows are superseded by fresh ones.
    val reached: Set<String> = fresh.map { it.podcast.id }.toSet()
    // Each show's newest episode id and that episode's time.
    val newest = HashMap<String, String>()
    val newestAt = HashMap<String, Long>()
    fun note(e: LatestEpisode) {
        // Strict greater-than keeps the first noted on a tie, and fresh rows are noted before kept
        // ones.
        if (e.publishedMs > (newestAt[e.showId] ?: Long.MIN_VALUE)) {
            newestAt[e.showId] = e.publishedMs
            newest[e.showId] = e.episode.id
        }
    }
    fun add(e: LatestEpisode) {
        if (e.showId !in followed) return
        // An out-of-window row survives only as its show's newest, so a dormant show keeps one
        // row.
        if (e.publishedMs < nowMs - LATEST_WINDOW_MS && newest[e.showId] != e.episode.id) return
        // Fresh rows are added before kept rows, so when an id repeats the fresh copy wins.
        if (seen.add(e.episode.id)) out.add(e)
    }
    for (slice in fresh) {
        for (ep in slice.episodes) {
            // Noting also skips audio-less and undated episodes, so "newest" means the newest
            // playable, dated one.
            if (ep.audioUrl == null) continue
            val ms = rfc3339Ms(ep.publishedAt) ?: continue
            val e = LatestEpisode(slice.podcast.id, slice.podcast.slug, slice.podcast.title, slice.podcast.image, ep, ms)
            note(e)
        }
    }
    for (e in keep) {
        if (e.showId in reached) continue
        note(e)
    }
    // Adding runs only after every show's newest is noted, so the out-of-window exemption in add
    // sees the final newest id.
    for (slice in fresh) {
        for (ep in slice.episodes) {
            // Undated episodes can't be placed in the window — skip them.
            if (ep.audioUrl == null) continue
            val ms = rfc3339Ms(ep.publishedAt) ?: continue
            // Stored rows never carry transcriptUrl; the cache encoding has no field for it
            // either.
            val e = LatestEpisode(slice.podcast.id, slice.podcast.slug, slice.podcast.title, slice.podcast.image, ep, ms)
            add(e)
        }
    }
    for (e in keep) {
        if (e.showId in reached) continue
        add(e)
    }
    out.sortWith(Comparator<LatestEpisode> { a, b -> b.publishedMs.compareTo(a.publishedMs) }.thenComparator { a, b -> a.episode.id.compareTo(b.episode.id) })
    // LATEST_CACHE_MAX is the store cap (LATEST_MAX_ROWS is the render ceiling).
    return if (out.size > LATEST_CACHE_MAX) ArrayList(out.subList(0, LATEST_CACHE_MAX)) else out
}

/** Merges [fresh] into the account's cache under [LATEST_CACHE_SETTING], writes it back and returns the merged rows. */
fun LocalStore.putLatest(account: AccountId, fresh: List<LatestSlice>, followed: Set<String>, nowMs: Long): List<LatestEpisode> {
    val merged = mergeLatest(fresh, decodeLatestCache(setting(account, LATEST_CACHE_SETTING))?.episodes.orEmpty(), followed, nowMs)
    putSetting(account, LATEST_CACHE_SETTING, encodeLatestCache(LatestCache(nowMs, fresh.map { it.podcast.id }.toSet(), merged)))
    return merged
}

// The rendered rows: followed shows only, inside the window, unplayed,
// newest first, capped.
fun latestRows(all: List<LatestEpisode>, followed: Set<String>, nowMs: Long, played: Set<String>): List<LatestEpisode> {
    // There is no newest-episode exemption here, so stale rows kept by mergeLatest do not render.
    return all.asSequence()
        .filter { it.showId in followed && it.publishedMs >= nowMs - LATEST_WINDOW_MS && it.episode.id !in played }
        .sortedWith(Comparator<LatestEpisode> { a, b -> b.publishedMs.compareTo(a.publishedMs) }.thenComparator { a, b -> a.episode.id.compareTo(b.episode.id) })
        .take(LATEST_MAX_ROWS)
        .toList()
}

// "From your shows": exactly ONE row per followed show — its newest
// episode — shows with the newest episodes first, capped at `max`.
fun newestPerShow(
    all: List<LatestEpisode>,
    followed: Set<String>,
    max: Int = FROM_SHOWS_MAX,
): List<LatestEpisode> {
    var best = HashMap<String, LatestEpisode>()
    for (e in all) {
        if (e.showId !in followed) continue
        val cur = best[e.showId]
        // A tie on time picks the smaller id, matching the sort's tiebreak.
        if (cur == null || e.publishedMs > cur.publishedMs || (e.publishedMs == cur.publishedMs && e.episode.id < cur.episode.id)) best[e.showId] = e
    }
    // max must be non-negative; take throws otherwise.
    return best.values.sortedWith(Comparator<LatestEpisode> { a, b -> b.publishedMs.compareTo(a.publishedMs) }.thenComparator { a, b -> a.episode.id.compareTo(b.episode.id) }).take(max)
}

// Unplayed Latest episode count per followed show. Played rows are
// excluded so badges represent what is still waiting, not historical volume.
fun unplayedByShow(
    all: List<LatestEpisode>,
    followed: Set<String>,
    nowMs: Long,
    played: Set<String>,
): Map<String, Int> {
    var out = HashMap<String, Int>()
    for (e in all) {
        if (e.showId in followed && e.publishedMs >= nowMs - LATEST_WINDOW_MS && e.episode.id !in played) {
            // A show with no unplayed episodes gets no entry, so a missing key means zero.
            out[e.showId] = (out[e.showId] ?: 0) + 1
        }
    }
    return out
}

// Badge label: null for zero, "99+" past the cap (BADGE_MAX).
fun badgeText(n: Int): String? = when {
    n <= 0 -> null
    // 100 reads "99+"; 99 still reads "99".
    n > BADGE_MAX -> "${BADGE_MAX}+"
    else -> n.toString()
}

// Pinned shows first, then newest-episode descending, then title, then id.
fun orderShows(
    shows: List<FollowedShow>,
    pins: List<String>,
    newestMs: Map<String, Long>,
): List<FollowedShow> {
    // Pin order is lost here, so pinned shows sort among themselves by newest episode.
    val pinned = pins.toSet()
    return shows.sortedWith(
        Comparator<FollowedShow> { a, b -> pinned.contains(b.id).compareTo(pinned.contains(a.id)) }
            .thenComparator { a, b ->
                compareValues(
                    newestMs[b.id] ?: Long.MIN_VALUE,
                    newestMs[a.id] ?: Long.MIN_VALUE,
                )
            }
            .thenComparator { a, b -> a.title.lowercase().compareTo(b.title.lowercase()).let { if (it != 0) it else a.id.compareTo(b.id) } }
    )
}

// Pins, comma-joined (order = pin order, newest first).
// Decoding clamps to PIN_MAX like pinning does.
fun parsePins(raw: String?): List<String> =
    (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(PIN_MAX)

/**
 * Ids must hold no commas or edge whitespace to round-trip through parsePins.
 */
fun encodePins(pins: List<String>): String = pins.joinToString(",")

// Toggle with the newest pin first; unpinning a capped list can never
// exceed the cap.
fun withPin(pins: List<String>, id: String, on: Boolean): List<String> =
    if (on) (listOf(id) + pins.filter { it != id }).take(PIN_MAX) else pins.filter { it != id }

// ---------------------------------------------------------------------------
// Cross-launch Latest cache: ONE JSON object stored under
// LATEST_CACHE_SETTING. Parse defensively: garbage → null, unreadable rows
// are skipped.
// ---------------------------------------------------------------------------

fun encodeLatestCache(cache: LatestCache): String {
    val v = buildJsonObject {
        put("v", 1)
        put("at", cache.at)
        // Sorted so the same set always encodes to the same string.
        put("shows", buildJsonArray { cache.shows.sorted().forEach { add(JsonPrimitive(it)) } })
        put("eps", buildJsonArray {
            for (e in cache.episodes) {
                add(buildJsonObject {
                    put("si", e.showId)
                    put("ss", e.showSlug)
                    put("st", e.showTitle)
                    e.showImage?.let { put("sm", it) }
                    put("ms", e.publishedMs)
                    val ep = e.episode
                    put("id", ep.id)
                    put("sl", ep.slug)
                    put("t", ep.title)
                    ep.audioUrl?.let { put("au", it) }
                    ep.image?.let { put("im", it) }
                    ep.durationSeconds?.let { put("du", it) }
                    ep.publishedAt?.let { put("pa", it) }
                    ep.season?.let { put("se", it) }
                    ep.number?.let { put("nu", it) }
                    // Optional fields are omitted when null.
                    ep.type?.let { put("ty", it) }
                })
            }
        })
    }
    return v.toString()
}

fun decodeLatestCache(raw: String?): LatestCache? {
    if (raw.isNullOrBlank()) return null
    return try {
        val root = Json.Default.parseToJsonElement(raw) as? JsonObject ?: return null
        // Without "at" the whole cache is discarded; bad rows alone are only skipped.
        val at = root.long("at") ?: return null
        val shows = (root["shows"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet()
        val eps = (root["eps"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            LatestEpisode(
                showId = o.str("si") ?: return@mapNotNull null,
                showSlug = o.str("ss") ?: return@mapNotNull null,
                showTitle = o.str("st") ?: "",
                showImage = o.str("sm"),
                publishedMs = o.long("ms") ?: return@mapNotNull null,
                episode = CatalogEpisode(
                    id = o.str("id") ?: return@mapNotNull null,
                    slug = o.str("sl") ?: return@mapNotNull null,
                    title = o.str("t") ?: "",
                    audioUrl = o.str("au"),
                    image = o.str("im"),
                    durationSeconds = o.long("du"),
                    publishedAt = plausiblePublishedAt(o.str("pa")),
                    season = o.long("se")?.toInt(),
                    number = o.long("nu")?.toInt(),
                    type = o.str("ty"),
                ),
            )
        } ?: emptyList()
        LatestCache(at = at, shows = shows, episodes = eps)
    } catch (e: Exception) { null }
}

/**
 * Only JSON strings count; a number under a string key reads as null.
 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

private fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.longOrNull
