/*
 * Turns raw ICY metadata into a ParsedTitle holding artist, title, raw text, artwork URL and a
 * commercial flag. parseStreamTitle tries formats in a fixed order and returns at the first that
 * applies: a PAD record of key="value" fields from parsePad, then a tilde-delimited record, then
 * the first separator found, then the last " by ", then a title-only fallback.
 * stripMetadataPrefixes runs only before the separator steps. decodeIcyMetadata turns the wire
 * bytes into the trimmed string these functions take.
 */
@file:JvmName("IcyParseKt")

package com.talsatix.shared.player.titles

import com.talsatix.shared.player.decodeIcyText

const val COMMERCIAL_BREAK_ARTIST = "Commercial Break"

/**
 * Group 2 captures the opening quote, either double or single, so parsePad can require the same
 * character to close the value.
 */
private val PAD_FIELD_START = Regex("([a-z0-9_]+)=([\"'])", RegexOption.IGNORE_CASE)
// A leading number of three or more digits, then whitespace and a letter; the number is stripped.
private val LEADING_TRACK_NUMBER = Regex("^[0-9]{3,}[ \\t\\n\\u000C\\r]+[A-Za-z]")
/**
 * Order matters: each separator is tried in turn and the first one present after index 0 splits
 * the text.
 */
private val SEPARATORS = listOf(" - ", " \u2013 ", " \u2014 ", ": ", " | ", " -- ")

fun decodeIcyMetadata(raw: ByteArray): String {
    return goTrimSpace(decodeIcyText(raw).replace("\u0000", ""))
}

fun parseStreamTitle(raw: String): ParsedTitle {
    // Every result carries this trimmed input as raw, except a tilde record that parses cleanly.
    val original = goTrimSpace(raw)

    // 1. Try PAD (Structured Metadata)
    val pad = parsePad(original)
    if (pad != null) {
        // The PAD title goes back through the same parser, so an "Artist - Title" inside text= is
        // still split.
        var track = parseStreamTitle(pad.title)
        if (track.artist.isEmpty()) {
            track = track.copy(title = cleanPadTitle(pad.title))
        }
        return track.copy(
            raw = original,
            artworkUrl = pad.artworkUrl
        ).let { res ->
            // A valid artist in the PAD wrapper overrides the artist parsed from pad.title.
            val padArtistCandidate = pad.artist
            // An invalid pad.artist is ignored, leaving the artist that came from the title.
            if (padArtistCandidate.isNotEmpty() && !isInvalidName(padArtistCandidate)) {
                res.copy(artist = cleanArtist(padArtistCandidate))
            } else res
        }.let {
            // A song_spot of "T", in either case, marks a commercial; its title goes through
            // cleanTitle, not cleanPadTitle.
            if (pad.songSpot.equals("T", ignoreCase = true)) {
                it.copy(artist = COMMERCIAL_BREAK_ARTIST, title = cleanTitle(pad.title), commercial = true)
            } else it
        }
    }

    // 1b. Tilde-delimited record ("Artist~Title~..."): use it only when both fields are usable.
    val record = parseTildeRecord(original)
    if (record.likely) {
        if (record.ok && record.artist.isNotEmpty() && record.title.isNotEmpty()) {
            val a = cleanArtist(record.artist)
            val s = cleanTitle(record.title)
            // Here raw becomes the rebuilt "artist - title", not the original record.
            return if (isInvalidName(a) || s.isEmpty()) ParsedTitle(raw = original)
            else ParsedTitle(a, s, "$a - $s")
        }
        // A likely record that fails any check gives a result with only raw set, and separator
        // parsing is skipped.
        return ParsedTitle(raw = original)
    }

    // 2. Try Standard Separators
    var cleaned = stripMetadataPrefixes(original)
    for (sep in SEPARATORS) {
        val idx = cleaned.indexOf(sep)
        // Requiring idx > 0 stops a leading ": " from giving an empty artist; "Artist - Song |
        // Live" splits at " - ".
        if (idx > 0) {
            val artist = cleanArtist(cleaned.substring(0, idx))
            val title = cleanTitle(cleaned.substring(idx + sep.length))
            // An invalid artist is blanked, but the title is kept.
            val cleanArtist = if (isInvalidName(artist)) "" else artist
            return ParsedTitle(cleanArtist, title, original)
        }
    }

    // 3. Try " by " separator
    val byIdx = goLower(cleaned).lastIndexOf(" by ")
    if (byIdx > 0) {
        val title = cleanTitle(cleaned.substring(0, byIdx))
        val artist = cleanArtist(cleaned.substring(byIdx + 4))
        val cleanArtist = if (isInvalidName(artist)) "" else artist
        return ParsedTitle(cleanArtist, title, original)
    }

    // 4. Fallback
    return ParsedTitle(title = cleanTitle(cleaned), raw = original)
}

// Cleans a PAD title but keeps a single quote that opened or closed the original.
fun cleanPadTitle(value: String): String {
    val trimmed = goTrimSpace(value)
    var cleaned = cleanTitle(trimmed)
    // If cleanTitle removed a quote at either edge of the trimmed input, it is added back.
    if (trimmed.startsWith("'") && !cleaned.startsWith("'")) {
        cleaned = "'$cleaned"
    }
    if (trimmed.endsWith("'") && !cleaned.endsWith("'")) {
        cleaned = "$cleaned'"
    }
    return cleaned
}

fun parsePad(raw: String): PadMeta? {
    val matches = PAD_FIELD_START.findAll(raw).toList()
    // Returning null with no field start tells the caller to try the other formats.
    if (matches.isEmpty()) return null

    val fields = HashMap<String, String>()
    for (i in matches.indices) {
        val match = matches[i]
        val keyRange = match.range
        val quote = match.groupValues[2]
        val valueStartIndex = keyRange.last + 1

        // A value runs up to the next field start, or to the end of the string.
        val nextMatchIndex = if (i + 1 < matches.size) matches[i + 1].range.first else raw.length
        var valueEndIndex = nextMatchIndex

        // Trim trailing whitespace before the next match
        valueEndIndex = trimTrailingSpaceIndex(raw, valueStartIndex, valueEndIndex)

        // Drop a trailing comma or semicolon and the whitespace before it
        if (valueEndIndex > valueStartIndex) {
            val c = raw[valueEndIndex - 1]
            // For text="Song", artist="X", the end moves back past the comma to the closing quote.
            if (c == ',' || c == ';') {
                valueEndIndex = trimTrailingSpaceIndex(raw, valueStartIndex, valueEndIndex - 1)
            }
        }

        // Now valueEndIndex should point right after the closing quote if it's a valid quoted field.
        if (valueEndIndex > valueStartIndex) {
            val potentialClosingQuote = raw.substring(valueEndIndex - 1, valueEndIndex)
            // The closing quote must match the opening one.
            if (potentialClosingQuote != quote) continue
            val key = goLower(match.groupValues[1])
            val value = raw.substring(valueStartIndex, valueEndIndex - 1)
            // A repeated key keeps its last value.
            fields[key] = value
        }
    }

    val title = fields.firstValue("text", "title")
    // text wins over title; when neither is set, the string is not treated as PAD.
    if (title.isEmpty()) return null

    var artist = ""
    // Text before the first field, as in Artist - text="Song", becomes the artist once trailing
    // dashes are removed. artist= is only a fallback.
    if (matches[0].range.first > 0) {
        val prefix = raw.substring(0, matches[0].range.first)
        artist = goTrimSpace(prefix)
        artist = goTrimSpace(goTrimRight(artist, "-\u2013\u2014"))
    }
    if (artist.isEmpty()) {
        artist = goTrimSpace(fields["artist"] ?: "")
    }

    var artwork = fields.firstValue("amgartworkurl", "artworkurl", "artwork")
    // A literal "null", in any case, counts as no artwork.
    if (artwork.equals("null", ignoreCase = true)) artwork = ""

    return PadMeta(
        title = goTrimSpace(title),
        artist = artist,
        artworkUrl = artwork,
        songSpot = fields["song_spot"] ?: ""
    )
}

/**
 * Steps back over spaces, newlines, tabs and carriage returns, never past start.
 */
private fun trimTrailingSpaceIndex(raw: String, start: Int, endIn: Int): Int {
    var end = endIn
    while (end > start) {
        when (raw[end - 1]) {
            ' ', '\n', '\t', '\r' -> end--
            else -> return end
        }
    }
    return end
}

private fun Map<String, String>.firstValue(vararg keys: String): String {
    for (k in keys) {
        // Returns the first key whose trimmed value is not blank, or "" if there is none.
        val v = goTrimSpace(this[k] ?: "")
        if (v.isNotEmpty()) return v
    }
    return ""
}

fun stripMetadataPrefixes(raw: String): String {
    var cleaned = goTrimSpace(raw)
    val prefixes = listOf("now playing", "up next", "coming up")
    // Only the first prefix that matches is removed, ignoring case, along with any colons after
    // it; "Now Playing: A - B" becomes "A - B".
    for (p in prefixes) {
        if (goLower(cleaned).startsWith(p)) {
            cleaned = goTrimSpace(cleaned.substring(p.length))
            cleaned = goTrimSpace(goTrimLeft(cleaned, ":\uff1a"))
            break
        }
    }
    // "0042 Artist - Song" loses everything up to its first space and becomes "Artist - Song".
    if (cleaned.contains(LEADING_TRACK_NUMBER)) {
        val space = cleaned.indexOf(' ')
        if (space >= 0) {
            cleaned = goTrimSpace(cleaned.substring(space + 1))
        }
    }
    return cleaned
}
