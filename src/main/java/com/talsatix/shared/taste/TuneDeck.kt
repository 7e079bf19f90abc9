package com.talsatix.shared.taste

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.parseSurfItems
import com.talsatix.shared.catalog.waveIds
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Discover "taste" deck parser plus the pure helpers its screen is built
 * on: the step order per wave, the text sanitizer, the deterministic artist
 * avatar, and the preview builder over surf items.
 *
 * Every network value is untrusted: strings are stripped of control
 * characters, trimmed and length-capped; artists are accepted only by catalog
 * key; artwork only goes through catalogArtwork; country codes are exactly
 * two uppercase letters.
 */

// --- limits ---------------------------------------------------------------------
const val MAX_DECK_ARTISTS = 18
const val MAX_DECK_PAIRS = 3
const val MAX_DECK_SONGS = 4
const val MAX_DECK_TOPICS = 10
const val MAX_DECK_COUNTRIES = 60
const val MAX_PREVIEW_CARDS = 3
private const val MAX_NAME = 160
private const val MAX_GENRE = 60

private val COUNTRY = Regex("^[A-Z]{2}\$")

/** The step list for a wave; voices goes straight from the wave to topics and the mix. */
fun stepsFor(wave: String, needsCountry: Boolean, hasPairs: Boolean = false, hasSongs: Boolean = false): List<TuneStep> {
    // Voices ignores needsCountry, hasPairs and hasSongs.
    if (wave == "voices") return listOf(TuneStep.WAVE, TuneStep.TOPICS, TuneStep.MIX)
    return buildList {
        add(TuneStep.WAVE)
        if (needsCountry) add(TuneStep.COUNTRY)
        add(TuneStep.POOL)
        if (hasPairs) add(TuneStep.DUEL)
        if (hasSongs) add(TuneStep.SONGS)
        add(TuneStep.MIX)
    }
}

// --- sanitizers just for the deck -----------------------------------------------

/** Null, blank or over-long text => null. */
private fun cleanText(raw: String?, max: Int): String? {
    if (raw == null) return null
    // Built char-by-char: each run of control chars (below space, or DEL)
    // collapses to ONE space between the kept text.
    val sb = StringBuilder()
    var gap = false
    for (c in raw) {
        if (c < ' ' || c == '\u007f') {
            gap = true
            continue
        }
        // Control chars before the first kept char or after the last add nothing, so no stray
        // space is produced.
        if (gap && sb.isNotEmpty()) sb.append(' ')
        gap = false
        sb.append(c)
    }
    val text = sb.toString().trim()
    // Over-long text is rejected, not truncated.
    return text.takeIf { it.isNotEmpty() && it.length <= max }
}

private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonElement?.objects(): List<JsonObject> =
    ((this as? JsonArray).orEmpty()).mapNotNull { it as? JsonObject }

private fun JsonElement?.strings(): List<String> =
    ((this as? JsonArray).orEmpty()).mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/**
 * Zero means no rank; quoted numbers, decimals, booleans and values outside 1..9999 all give it.
 */
private fun JsonObject.rank(): Int {
    val prim = this["rank"] as? JsonPrimitive ?: return 0
    if (prim.isString) return 0
    val n = prim.content.toIntOrNull() ?: return 0
    return if (n in 1..9999) n else 0
}

/** Invalid entries are dropped; a missing or unknown wave yields null. */
fun parseDeck(body: String, origin: String): Deck? {
    val d = catalogData(body) ?: return null
    val wave = d.str("wave")?.takeIf { it in waveIds() } ?: return null

    val artists = buildList<DeckArtist> {
        for (row in d["artists"].objects()) {
            // Only accepted rows count toward the cap, so invalid rows never use up a slot.
            if (size >= MAX_DECK_ARTISTS) break
            val key = row.str("key")?.takeIf { isArtistKey(it) } ?: continue
            val name = cleanText(row.str("name"), MAX_NAME) ?: continue
            // The first row with a key wins; later duplicates are dropped.
            if (any { it.key == key }) continue
            add(
                DeckArtist(
                    key = key,
                    name = name,
                    image = catalogArtwork(row.str("image"), origin),
                    genre = cleanText(row.str("genre"), MAX_GENRE).orEmpty(),
                    rank = row.rank(),
                ),
            )
        }
    }

    val pairs = buildList {
        for (row in d["pairs"].objects()) {
            if (size >= MAX_DECK_PAIRS) break
            val sparkKey = cleanText(row.str("sparkKey"), 240) ?: continue
            val a = side(row["a"] as? JsonObject, origin) ?: continue
            val b = side(row["b"] as? JsonObject, origin) ?: continue
            // A pair with the same artist on both sides offers no choice.
            if (a.key == b.key) continue
            add(DeckPair(sparkKey, a, b))
        }
    }

    val songs = buildList {
        for (row in d["songs"].objects()) {
            if (size >= MAX_DECK_SONGS) break
            val key = cleanText(row.str("key"), 240) ?: continue
            val title = cleanText(row.str("title"), MAX_NAME) ?: continue
            val artist = cleanText(row.str("artist"), MAX_NAME) ?: continue
            val artistKey = row.str("artistKey")?.takeIf { isArtistKey(it) } ?: continue
            // Unlike artist images, a song without usable artwork is dropped entirely.
            val artwork = catalogArtwork(row.str("artwork"), origin) ?: continue
            add(DeckSong(key = key, title = title, artist = artist, artistKey = artistKey, artwork = artwork))
        }
    }

    return Deck(
        wave = wave,
        // Only a shape-valid 2-letter code is accepted.
        country = d.str("country")?.takeIf { COUNTRY.matches(it) },
        needsCountry = (d["needsCountry"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true",
        artists = artists,
        topics = d["topics"].strings()
            .filter { it.matches(TASTE_SLUG) }
            .distinct()
            .take(MAX_DECK_TOPICS),
        countries = d["countries"].strings()
            .filter { it.matches(COUNTRY) }
            .distinct()
            .take(MAX_DECK_COUNTRIES),
        pairs = pairs,
        songs = songs,
    )
}

private fun side(row: JsonObject?, origin: String): DeckSide? {
    if (row == null) return null
    val key = row.str("key")?.takeIf { isArtistKey(it) } ?: return null
    val name = cleanText(row.str("name"), MAX_NAME) ?: return null
    return DeckSide(key = key, name = name, image = catalogArtwork(row.str("image"), origin), rank = row.rank())
}

// --- preview ---------------------------------------------------------------------

/** Up to MAX_PREVIEW_CARDS surf items, each with its reason when the code is known. */
fun parsePreview(body: String, origin: String): List<PreviewCard> =
    parseSurfItems(body, origin, emptySet(), MAX_PREVIEW_CARDS).map { item ->
        PreviewCard(
            station = item.station,
            reason = Reason.entries.firstOrNull { it.code == item.reason },
        )
    }

// --- deterministic avatar ----------------------------------------------------------

/** The first character of a word, keeping a surrogate pair whole. */
private fun firstChar(word: String): String =
    if (word.isNotEmpty() && word[0].isHighSurrogate() && word.length > 1) word.substring(0, 2) else word.take(1)

/**
 * Two uppercased initials: the first characters of the first two words, or
 * the first two characters of a single word. Characters that are not letters,
 * digits, whitespace or surrogates count as spaces; a name with nothing left
 * renders "?".
 */
fun initials(name: String): String {
    // Surrogates are kept so emoji are not split into spaces. "AC/DC" becomes "AC DC", giving
    // "AD".
    val masked = buildString(name.length) {
        for (c in name) append(
            if (c.isLetterOrDigit() || c.isWhitespace() || c.isSurrogate()) c else ' ',
        )
    }
    val words = masked.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    val top = if (words.size == 1) {
        val w = words[0]
        val first = firstChar(w)
        // A one-character word yields a single initial: "x" renders "X".
        first + firstChar(w.substring(first.length))
    } else {
        firstChar(words[0]) + firstChar(words[1])
    }
    return top.uppercase()
}

/** The 14-swatch avatar palette, packed ARGB. */
private val PALETTE = longArrayOf(
    0xFFFF4D8DL, 0xFF7C5CFFL, 0xFF3EE6C1L, 0xFF2B5CFFL,
    0xFFFFD23FL, 0xFFFF8A3DL, 0xFFB0306AL, 0xFF31D9C1L,
    0xFF4F8BFFL, 0xFFC6F432L, 0xFF38BDF8L, 0xFFFF6FAEL,
    0xFFFF7A1AL, 0xFFB96BFFL,
)

/** FNV-1a over the key picks the two gradient colors. */
fun gradientFor(key: String): Pair<Long, Long> {
    var hash = 0x811C9DC5L
    for (c in key) {
        hash = hash xor c.code.toLong()
        // Explicit 32-bit wrap-around.
        hash = (hash * 0x01000193L) and 0xFFFFFFFFL
    }
    val n = PALETTE.size
    // The hash is never negative, so the index is always within 0..13.
    val a = (hash % n).toInt()
    // The offset from a is 3 plus 0..9, so 3..12 mod 14: b never equals a and is never next to it.
    // Example: a = 9 with (hash shr 8) % 10 = 9 gives b = 21 % 14 = 7.
    val b = (a + 3 + ((hash shr 8) % (n - 4)).toInt()) % n
    return PALETTE[a] to PALETTE[b]
}
