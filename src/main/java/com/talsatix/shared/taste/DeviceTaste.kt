package com.talsatix.shared.taste

import kotlin.math.abs
import kotlin.math.min

/**
 * Equality compares all five fields by value; wave may be null.
 */
data class DeviceTaste(
    val stations: List<TasteStation>,
    val genres: List<TasteGenre>,
    val artists: List<TasteArtist>,
    val wave: DeviceWave?,
    val signals: Int,
)

/**
 * Learned device taste: station, genre and artist weights built from picks,
 * plus the projection of those weights into recommendation seeds.
 */
const val TASTE_SETTING = "taste.v1"

const val MAX_TASTE_STATIONS = 20

const val MAX_TASTE_GENRES = 10

const val MAX_TASTE_ARTISTS = 30

const val MAX_WEIGHT = 10

const val MAX_SIGNALS = 999

private const val LIKE_STATION = 4

private const val LIKE_GENRE = 1

private const val NOPE_STATION = -3

private const val NOPE_GENRE = -1

/** Seed caps. */
private const val MAX_SEED_STATIONS = 10

private const val MAX_SEED_TASTE_GENRES = 5

private const val MAX_SEED_TASTE_ARTISTS = 10

/** Printable-ASCII station-id shape, 1–64 characters. */
val TASTE_ID = Regex("^[\\x21-\\x7e]{1,64}$")

/** Slug shape (lowercase a–z/0–9/hyphen, 1–40). */
val TASTE_SLUG = Regex("^[a-z0-9-]{1,40}$")

val EMPTY_TASTE = DeviceTaste(emptyList(), emptyList(), emptyList(), null, 0)

fun clampWeight(value: Int): Int = value.coerceIn(-MAX_WEIGHT, MAX_WEIGHT)

private fun <T> bump(
    rows: List<T>,
    weightOf: (T) -> Int,
    withWeight: (T, Int) -> T,
    match: (T) -> Boolean,
    create: (Int) -> T,
    delta: Int,
    max: Int,
): List<T> {
    val at = rows.indexOfFirst(match)
    val next =
        if (at >= 0) {
            // Only the first matching row changes, clamped to ±MAX_WEIGHT. A weight of 8 plus a
            // like of 4 stores 10, not 12.
            rows.mapIndexed { i, r -> if (i == at) withWeight(r, clampWeight(weightOf(r) + delta)) else r }
        } else {
            rows + create(clampWeight(delta))
        }
    // Ordering by absolute weight keeps strongly disliked rows as well as liked ones. The sort is
    // stable, so a new row that ties with existing rows stays behind them. With 20 stations all at
    // |w| ≥ 4, a new liked station lands 21st and is dropped at once.
    return next.sortedByDescending { abs(weightOf(it)) }.take(max)
}

/** Positive/negative multi-signal weights layer. */
fun bumpStation(
    rows: List<TasteStation>,
    id: String,
    delta: Int,
): List<TasteStation> =
    bump(rows, { it.w }, { r, w -> r.copy(w = w) }, { it.id == id }, { TasteStation(id, it) }, delta, MAX_TASTE_STATIONS)

fun bumpGenre(
    rows: List<TasteGenre>,
    g: String,
    delta: Int,
): List<TasteGenre> =
    bump(rows, { it.w }, { r, w -> r.copy(w = w) }, { it.g == g }, { TasteGenre(g, it) }, delta, MAX_TASTE_GENRES)

fun bumpArtist(
    rows: List<TasteArtist>,
    k: String,
    delta: Int,
): List<TasteArtist> =
    bump(rows, { it.w }, { r, w -> r.copy(w = w) }, { it.k == k }, { TasteArtist(k, it) }, delta, MAX_TASTE_ARTISTS)

// Common Latin diacritics fold to their base letter before stripping; every
// other character that is not a–z/0–9 turns into a single hyphen.
private val FOLD: Map<Char, Char> =
    buildMap {
        val groups =
            mapOf(
                'a' to "àáâãäåāăą",
                'c' to "çćč",
                'd' to "ď",
                'e' to "èéêëēĕėęě",
                'i' to "ìíîïĩīĭįı",
                'n' to "ñńň",
                'o' to "òóôõöøōŏő",
                'r' to "ŕř",
                's' to "śšş",
                't' to "ť",
                'u' to "ùúûüũūŭůűų",
                'y' to "ýÿ",
                'z' to "źżž",
            )
        for ((base, chars) in groups) for (c in chars) put(c, base)
    }

private fun slugOf(part: String): String {
    val sb = StringBuilder()
    for (ch in part.lowercase()) {
        // Lowercasing first lets uppercase accented letters fold as well, e.g. 'É' becomes 'é' and
        // then 'e'.
        val c = FOLD[ch] ?: ch
        val keep = c in 'a'..'z' || c in '0'..'9'
        if (keep) {
            sb.append(c)
        } else if (sb.isNotEmpty() && sb.last() != '-') {
            sb.append('-')
        }
    }
    // Cutting to 40 characters can leave a hyphen at the cut, so the end is trimmed again. The
    // result may be shorter than 40 or empty.
    return sb.toString().trim('-').take(40).trimEnd('-')
}

/**
 * First two distinct genre slugs of a station's genre string (split on
 * , ; / |, first 2 distinct non-empty). An absent genre yields nothing.
 */
fun genreSlugs(genre: String?): List<String> {
    if (genre.isNullOrEmpty()) return emptyList()
    val out = ArrayList<String>(2)
    for (part in genre.split(',', ';', '/', '|')) {
        val s = slugOf(part)
        if (s.isNotEmpty() && s !in out) out.add(s)
        // Stop after two distinct slugs. Parts that slug to nothing are skipped.
        if (out.size == 2) break
    }
    return out
}

/**
 * Fold one pick ("like" / "nope") into the taste document: weighted station
 * bump and a ±1 bump on each of the station's genre slugs; there is no artist
 * signal. `signals` increments per recorded pick and caps at [MAX_SIGNALS].
 * A station id that fails [TASTE_ID] leaves the taste unchanged.
 */
fun applyPick(
    taste: DeviceTaste,
    kind: PickKind,
    stationId: String,
    genre: String?,
): DeviceTaste {
    // An invalid id returns the same taste, and no signal is counted.
    if (!TASTE_ID.matches(stationId)) return taste
    val like = kind == PickKind.LIKE
    val stations = bumpStation(taste.stations, stationId, if (like) LIKE_STATION else NOPE_STATION)
    var genres = taste.genres
    for (g in genreSlugs(genre)) genres = bumpGenre(genres, g, if (like) LIKE_GENRE else NOPE_GENRE)
    return taste.copy(stations = stations, genres = genres, signals = min(MAX_SIGNALS, taste.signals + 1))
}

/**
 * The seed projection of a taste doc: the top positively weighted stations,
 * genres and artists, each capped.
 */
fun tasteSeeds(taste: DeviceTaste): TasteSeeds =
    TasteSeeds(
        seeds = taste.stations.filter { it.w > 0 }.sortedByDescending { it.w }.take(MAX_SEED_STATIONS).map { it.id },
        genres =
            taste.genres
                .filter { it.w > 0 }
                .sortedByDescending { it.w }
                .take(MAX_SEED_TASTE_GENRES)
                .map { it.g },
        artists =
            taste.artists
                .filter { it.w > 0 }
                .sortedByDescending { it.w }
                .take(MAX_SEED_TASTE_ARTISTS)
                .map { it.k },
    )
