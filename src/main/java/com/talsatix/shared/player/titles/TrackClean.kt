package com.talsatix.shared.player.titles

/**
 * Shared track-metadata cleaning for titles, artists and tilde-delimited
 * provider records.
 */

fun normalizeTrack(value: String): String {
    // Lowercasing is done per UTF-16 char, so supplementary letters such as 𝐁 keep their case and
    // only BMP text is case-folded.
    val s = goLower(goTrimSpace(value))
    val sb = StringBuilder()
    // Starts true so leading punctuation never emits a space; runs of separators always collapse
    // to one space, and the final trim drops a trailing one.
    var lastSpace = true
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // Handle surrogate pairs as one code point instead of reading them
        // half-at-a-time.
        if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
            // Keep supplementary ideographs and mathematical letter/digit variants
            // (𝐛, 𝐢, …) rather than flattening them to a space, so the same song
            // in different styling still dedupes. Other symbol/emoji/icon code
            // points collapse to a single space.
            if (supplementaryLetterOrDigit(c, s[i + 1])) {
                sb.append(c).append(s[i + 1])
                lastSpace = false
            } else if (!lastSpace) {
                sb.append(' ')
                lastSpace = true
            }
            i += 2
            continue
        }
        if ((Character.isLetter(c) || Character.isDigit(c))) {
            sb.append(c)
            lastSpace = false
        } else if (!lastSpace) {
            sb.append(' ')
            lastSpace = true
        }
        i++
    }
    return goTrimSpace(sb.toString())
}

/** True for code points in planes 2-3 (supplementary ideographs) or the
 *  Mathematical Alphanumeric Symbols block. */
private fun supplementaryLetterOrDigit(hi: Char, lo: Char): Boolean {
    // Standard surrogate decode, e.g. hi 0xD835, lo 0xDC1B gives 0x10000 + (0x35 shl 10) + 0x1B =
    // 0x1D41B.
    val cp = 0x10000 + ((hi.code - 0xD800) shl 10) + (lo.code - 0xDC00)
    return cp in 0x20000 until 0x40000 || cp in 0x1D400 until 0x1D800
}

/** Strip leading and trailing ARTIST_EDGE_SEPARATORS, keeping the original when
 *  it would vanish. Used by [cleanArtist]. */
fun trimArtistSeparators(value: String): String {
    val trimmed = goTrim(goTrimSpace(value), ARTIST_EDGE_SEPARATORS)
    // A value made only of separators is returned as given, untrimmed.
    return if (trimmed.isNotEmpty()) trimmed else value
}

/**
 * Strip provider noise from a display artist. Deliberately non-destructive:
 * only a trailing YouTube suffix (VEVO, "- Topic", Official/Channel) is
 * removed, so a real artist that merely contains a separator (AC-DC, P!nk,
 * Above & Beyond, Crosby, Stills & Nash) is left intact.
 */
fun cleanArtist(value: String): String {
    // Quotes go first so the end-anchored suffix pattern sees "… VEVO", not a closing quote. The
    // suffix is removed before separators so "Name - Topic" ends up as "Name".
    var cleaned = goTrim(goTrimSpace(value), "\"'")
    cleaned = ARTIST_SUFFIX.replace(cleaned, "")
    cleaned = trimArtistSeparators(cleaned)
    cleaned = stripArtistNoise(goTrimSpace(cleaned).replace(SPACE, " "))
    return goTrimSpace(cleaned).replace(SPACE, " ")
}

fun cleanTitle(value: String): String {
    var cleaned = goTrim(goTrimSpace(value), "\"'")
    // Noise is replaced with a space, not removed, so the words on either side stay apart. SPACE
    // collapses the extra spaces afterwards.
    cleaned = VIDEO_NOISE.replace(cleaned, " ")
    cleaned = QUALITY_NOISE.replace(cleaned, " ")
    // Drops a dangling separator left behind, e.g. "Song - (Official Video)" becomes "Song -",
    // then "Song".
    cleaned = goTrim(goTrimSpace(cleaned), "-–—:,;|")
    cleaned = stripTitleNoise(cleaned.replace(SPACE, " "))
    cleaned = goTrim(goTrimSpace(cleaned), "\"'")
    return goTrimSpace(cleaned).replace(SPACE, " ")
}

fun isInvalidName(value: String): Boolean {
    val trimmed = goTrimSpace(value)
    // Counts code points, so a single emoji or supplementary ideograph still counts as one
    // character and is rejected.
    if (codePointCount(trimmed) < 2) return true
    // INVALID_NAMES entries must be lowercase for this lookup to match.
    return goLower(trimmed) in INVALID_NAMES
}

/** Strip a leading track number and trailing duration, ISRC and year tags from
 *  a title. No-op when it would empty the value. Used by [cleanTitle]. */
fun stripTitleNoise(title: String): String = stripNoise(title, dropTrailingYear = true)

/** Strip a leading track number and trailing duration and ISRC tags from an
 *  artist. No-op when it would empty the value. */
fun stripArtistNoise(artist: String): String = stripNoise(artist, dropTrailingYear = false)

private fun stripNoise(value: String, dropTrailingYear: Boolean): String {
    var s = goTrimSpace(value)
    // Leading track number.
    LEADING_TRACK_NO.find(s)?.let { m ->
        val trimmed = goTrimSpace(s.substring(m.range.last + 1))
        // A title that is only a number prefix ("01. ") keeps the prefix rather than becoming
        // empty.
        if (trimmed.isNotEmpty()) s = goTrimSpace(s.substring(m.range.last + 1))
    }
    // Repeatedly drop trailing durations, ISRCs, and (for titles) years; loop
    // until stable because suffixes can stack.
    for (pass in 0 until 6) {
        // Suffixes can stack, e.g. "Song - 3:45 (2003)": the first pass drops the year, the second
        // drops " - 3:45", the third changes nothing and breaks. Six passes bound the work.
        val before = s
        s = goTrimRight(s, TRAILING_SEPARATORS)
        val withoutDuration = DURATION_SUFFIX.replace(s, "")
        val withoutIsrc = ISRC_SUFFIX.replace(withoutDuration, "")
        val stripped = if (dropTrailingYear) YEAR_SUFFIX.replace(withoutIsrc, "") else withoutIsrc
        val candidate = goTrimRight(stripped, TRAILING_SEPARATORS)
        // A strip that would leave only separators or nothing is rejected. s then stays unchanged
        // and the loop stops. The separators are trimmed at the start of the next pass.
        if (candidate.isNotEmpty()) s = stripped
        if (s == before) break
    }
    return if (s.isEmpty()) goTrimSpace(value) else s
}

private val INVALID_NAMES = setOf(
    "default", "unknown", "unknown artist", "various", "various artists", "va",
    "n/a", "none", "null", "untitled", "untitled artist", "test", "tba", "tbd",
    "no artist", "no data", "no info", "no track",
    "artist", "dj", "radio", "station", "live", "stream",
    "loading", "offline", "online",
    "advertisement", "ad", "commercial", "promo", "jingle", "internet", "internet radio",
    "desconocido", "artista desconocido", "inconnu", "artiste inconnu",
    "unbekannt", "unbekannter kuenstler", "sconosciuto", "artista sconosciuto",
    "nieznany", "nieznany artysta", "onbekend", "onbekende artiest",
    "desconhecido", "artista desconhecido",
    "live365", "azuracast", "icecast", "shoutcast", "radionomy", "tunein",
    "streamlicensing", "iheartradio", "iheart", "siriusxm", "pandora",
    "radio.com", "audacy", "radioplayer", "streema", "mytuner", "onlineradiobox",
    "radionet", "securenetsystems", "triton digital", "tritondigital", "omniplayer",
    "spot block", "commercial break", "commercial-free", "rw entertainment",
    "entertainment",
    "download our free", "download our", "visit our website",
    "dj mike llama", "azuracast demo",
    "y2mate.com", "y2mate", "x2download.com", "x2download", "savefrom.net",
    "savefrom", "fdownloader net", "fdownloader", "mp3juices", "mp3juice",
    "mp3jaja.com", "audio-joiner.com", "yt1s.com", "yt1s",
    "azuracast.com", "urbanradio.com", "laut.fm",
)

private val SPACE = Regex("$WS+")

private val VIDEO_NOISE = Regex(
    "$WS*(?:[\\[(]$WS*(official$WS*)?(music$WS*)?(video|audio|visualizer|lyrics?$WS*video|lyric$WS*video)$WS*[\\])]|\\b(official|music)$WS*(music$WS*)?(video|audio|visualizer|lyrics?$WS*video|lyric$WS*video)\\b)$WS*",
    RegexOption.IGNORE_CASE,
)

private val QUALITY_NOISE = Regex(
    "$WS*[\\[(]?$WS*\\b(hd|4k|1080p|720p|hq|high$WS*quality)\\b$WS*[\\])]?$WS*",
    RegexOption.IGNORE_CASE,
)

// Trailing YouTube-channel noise only, anchored to the end so a mid-name
// "and Friends" or "(feat. …)" is never clipped.
private val ARTIST_SUFFIX = Regex(
    "$WS*(vevo|[-–—]$WS*topic|[\\[(]?$WS*(official|channel)$WS*[\\])]?)$WS*\\z",
    RegexOption.IGNORE_CASE,
)

private const val ARTIST_EDGE_SEPARATORS = "/|-–—:,;•· \t"

// --- structural tail detectors (titles & artists from broken streams) --------

// ASCII whitespace class used by the patterns below (vertical tab excluded).
private const val WS = "[ \\t\\n\\u000C\\r]"

// Trailing duration tag, bracketed ("(3:45)") or after a dash ("- 3:45").
private val DURATION_SUFFIX = Regex(
    "$WS*(?:[(\\[]$WS*[0-9]{1,3}:[0-9]{2}(?::[0-9]{2})?$WS*[)\\]]|[-–—]$WS+[0-9]{1,3}:[0-9]{2}(?::[0-9]{2})?)$WS*\\z",
)

// ISRC = 12 chars: country(2) + registrant(3) + year(2) + serial(5),
// optionally hyphenated. Strip an ISRC at the tail (after a dash or bar, after
// whitespace, or inside its own bracket).
private val ISRC_SUFFIX = Regex(
    "$WS*(?:[-–—|]$WS*|[(\\[]$WS*(?:isrc$WS*[:#]?$WS*)?|$WS)(?:[a-z]{2}[a-z0-9]{3}[0-9]{7}|[a-z]{2}-[a-z0-9]{3}-[0-9]{2}-[0-9]{5})$WS*[)\\]]?$WS*[-–—|]*$WS*\\z",
    RegexOption.IGNORE_CASE,
)

// Trailing year tag ("Shock (1914)" / "Dance Anthology [2003]").
private val YEAR_SUFFIX = Regex("$WS*[(\\[]$WS*(?:19|20)[0-9]{2}$WS*[)\\]]$WS*\\z")

// Leading track-number prefix ("01. …", "03 - …").
private val LEADING_TRACK_NO = Regex("^$WS*(?:[0-9]{1,3}[.)]$WS+|0[0-9]$WS+[-–—]$WS+)")

private const val TRAILING_SEPARATORS = " -–—:,;|"

// --- tilde-delimited provider records ----------------------------------------
// Some stations send a "~"-delimited record instead of artist/title. Slots 3-7
// hold year, ISRC, duration and two timestamps; slots 0-1 hold title and artist
// (order disambiguated via the album in slot 2).

private val TILDE_TIMESTAMP = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}")
/**
 * Both the year and the ISRC patterns accept an empty slot.
 */
private val TILDE_YEAR = Regex("(?:[0-9]{4})?")
private val TILDE_ISRC = Regex("(?:[A-Za-z0-9]{12})?")
private val TILDE_DURATION = Regex("(?:[0-9]{1,5}|[0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?)")
private val TILDE_SIGNATURE = Regex("""~[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:~|\z)""")
private val BRACKETED = Regex("$WS*[(\\[][^)\\]]*[)\\]]")

/** Whitespace as recognized by Go's unicode.IsSpace. */
fun isGoSpace(c: Char): Boolean {
    val n = c.code
    // 9..13 covers tab, newline, vertical tab, form feed and carriage return. Every listed code
    // point is in the BMP, so a per-char check is enough.
    return n == 32 || n in 9..13 || n == 0x85 || n == 0xA0 || n == 0x1680 ||
        n in 0x2000..0x200A || n == 0x2028 || n == 0x2029 || n == 0x202F || n == 0x205F || n == 0x3000
}

/** Go's strings.TrimSpace: trims [isGoSpace] whitespace from both ends. */
fun goTrimSpace(s: String): String {
    var a = 0
    var b = s.length
    while (a < b && isGoSpace(s[a])) a++
    while (b > a && isGoSpace(s[b - 1])) b--
    return s.substring(a, b)
}

/** Go's strings.Trim with a non-whitespace cutset (treated as a set of chars). */
fun goTrim(s: String, cutset: String): String =
    goTrimRight(goTrimLeft(s, cutset), cutset)

fun goTrimLeft(s: String, cutset: String): String {
    var a = 0
    while (a < s.length && cutset.indexOf(s[a]) >= 0) a++
    return s.substring(a)
}

fun goTrimRight(s: String, cutset: String): String {
    var b = s.length
    while (b > 0 && cutset.indexOf(s[b - 1]) >= 0) b--
    return s.substring(0, b)
}

fun goLower(s: String): String {
    val sb = StringBuilder(s.length)
    for (c in s) sb.append(c.lowercaseChar())
    return sb.toString()
}

/** Number of Unicode code points (Go's utf8.RuneCountInString analogue). */
fun codePointCount(s: String): Int {
    var n = 0
    var i = 0
    while (i < s.length) {
        // A lone or unpaired surrogate counts as one code point.
        i += if (s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
        n++
    }
    return n
}

/**
 * The cheap tilde count runs before the regex; five tildes means at least six fields.
 */
fun looksLikeTildeRecord(value: String): Boolean =
    value.count { it == '~' } >= 5 && TILDE_SIGNATURE.containsMatchIn(value)

/**
 * Decodes a tilde-delimited provider record. The first field is taken as the
 * title and the second as the artist, unless a nine-field record's album
 * indicates the artist comes first.
 */
fun parseTildeRecord(raw: String): TildeRecord {
    if (!looksLikeTildeRecord(raw))
        return TildeRecord()
    // split keeps empty fields, so each slot index stays fixed even when a field is blank.
    val f = goTrimSpace(raw).split("~").map(::goTrimSpace)
    // Too short to decode. It is still flagged as a tilde record so callers can tell it apart from
    // plain metadata.
    if (f.size < 9)
        return TildeRecord(likely = true)
    // Slots 3-7 must carry year, ISRC, duration and two timestamps.
    if (!(TILDE_YEAR.matches(f[3]) && TILDE_ISRC.matches(f[4]) &&
            TILDE_DURATION.matches(f[5]) && TILDE_TIMESTAMP.matches(f[6]) && TILDE_TIMESTAMP.matches(f[7])))
        return TildeRecord(likely = true)
    // The layout is valid but the names are blank. It counts as recognized and carries no artist
    // or title.
    if (f[0].isEmpty() || f[1].isEmpty())
        return TildeRecord(ok = true, likely = true)
    // Disambiguate "artist ~ title" vs "title ~ artist" by the album field.
    if (f.size == 9) {
        val artistFirst = artistFirst(f[0], f[1], f[2])
        if (artistFirst) {
            return TildeRecord(f[0], f[1], true, true)
        } else {
            return TildeRecord(f[1], f[0], true, true)
        }
    }
    // Records with more than nine fields skip the album check and use the same order as the
    // title-first case.
    return TildeRecord(f[1], f[0], true, true)
}

/** Whether [f0] is the artist: true when only [f1]'s core is echoed by the
 *  album, false when only [f0]'s is; otherwise true only if both fields are
 *  all caps. */
private fun artistFirst(f0: String, f1: String, album: String): Boolean {
    val a = tildeCore(album)
    val first = tildeCore(f0)
    val s1 = tildeCore(f1)
    // The trailing space requires a whole-word prefix, so core "sun" does not match album
    // "sunday".
    val echo0 = first.isNotEmpty() && (a == first || a.startsWith("$first "))
    val echo1 = s1.isNotEmpty() && (a == s1 || a.startsWith("$s1 "))
    // The album decides the order only when exactly one field is echoed. When both or neither are
    // echoed, capitalization is the tie-break.
    if (echo0 != echo1) return echo1
    return isAllCaps(f0) && isAllCaps(f1)
}

/**
 * Bracketed parts are dropped first so "(Remastered)" or "[Live]" cannot stop a field from
 * matching the album.
 */
private fun tildeCore(value: String): String = normalizeTrack(BRACKETED.replace(value, ""))

private fun isAllCaps(value: String): Boolean {
    var letters = 0
    for (ch in value) {
        when (ch.category) {
            CharCategory.LOWERCASE_LETTER -> return false
            CharCategory.UPPERCASE_LETTER -> letters++
            else -> {}
        }
    }
    // A value with no cased letters, such as digits only, is never treated as all caps.
    return letters > 0
}
