@file:JvmName("DisplayVerdictKt")

package com.talsatix.shared.player.titles

// A title shorter than two code points is never judged as chatter.
private fun titleIsChatter(title: String, station: String): Boolean {
    if (codePointCount(goTrimSpace(title)) < 2) return false
    return isStationMetadata(title) || isLikelyStaticMetadata(title, station) ||
        isNonMusicChatter("", title) ||
        StationBrand(station).isBrandTitle(ArtistKey(title))
}

fun verdictName(v: DisplayVerdict): String = when (v) {
    DisplayVerdict.Station -> "STATION"
    is DisplayVerdict.Trimmed -> "TRIMMED"
    DisplayVerdict.AsSent -> "AS_SENT"
}

/**
 * Which string the station-metadata check judges: the raw string when it is not a PAD record,
 * else the parsed "Artist - Title". "" when either part is missing.
 */
private fun validationText(p: ParsedTitle): String {
    if (parsePad(p.raw) == null) return p.raw
    return if (p.artist.isNotEmpty() && p.title.isNotEmpty())
        "${p.artist} - ${p.title}"
    else
        ""
}

/**
 * Verdict for one raw ICY StreamTitle: a commercial break, station metadata, a brand title or
 * non-music chatter → STATION; a parsed track that reads exactly as the trimmed raw → AS_SENT;
 * any other parsed track → TRIMMED. An invalid artist with a non-chatter title is shown
 * title-only. The reason names the rule that decided, "" when none did.
 */
fun displayVerdict(raw: String, stationName: String): DisplayDecision {
    val p = parseStreamTitle(raw)
    // The commercial flag is checked before any other rule, and the reason stays empty.
    if (p.commercial) return DisplayDecision(DisplayVerdict.Station, "")
    val trimmed = goTrimSpace(raw)
    if (p.artist.isNotEmpty() && p.title.isNotEmpty()) {
        val artist = p.artist; val title = p.title
        // A '~' field boundary means an unparsed delimited record; it is never shown.
        if (looksLikeTildeRecord(artist) || looksLikeTildeRecord(title)) {
            return DisplayDecision(DisplayVerdict.Station, "delimited_record")
        }
        if (isInvalidName(artist)) {
            if (titleIsChatter(title, stationName)) return DisplayDecision(DisplayVerdict.Station, "invalid_artist_name")
            // The artist is dropped and the title is shown alone, with the same reason as the
            // suppressed case.
            return DisplayDecision(DisplayVerdict.Trimmed(artist = null, title = title), "invalid_artist_name")
        }
        if (isStationMetadata(artist)) return DisplayDecision(DisplayVerdict.Station, "station_metadata_artist")
        // A one-code-point title skips the metadata, chatter and brand checks below, so it is
        // still shown.
        if (codePointCount(goTrimSpace(title)) < 2)
            return DisplayDecision(shown(artist, title, trimmed), "title_too_short")
        val judged = validationText(p)
        // Both the bare title and the combined text are checked, so a metadata phrase split across
        // artist and title is still caught.
        if (isStationMetadata(title) || (judged.isNotEmpty() && isStationMetadata(judged)))
            return DisplayDecision(DisplayVerdict.Station, "station_metadata_title")
        if (isNonMusicChatter(artist, title))
            return DisplayDecision(DisplayVerdict.Station, "non_music_chatter")
        val brand = StationBrand(stationName)
        if (brand.isBrandTitle(ArtistKey(title)))
            return DisplayDecision(DisplayVerdict.Station, "station_brand_title")
        // Branded artist: only the artist is the problem, so the split track is still shown.
        if (brand.isBrand(ArtistKey(artist)))
            return DisplayDecision(shown(artist, title, trimmed), "station_brand_artist")
        return DisplayDecision(shown(artist, title, trimmed), "")
    }
    // Title-only: show it unless it is chatter.
    if (p.title.isNotEmpty() && !titleIsChatter(p.title, stationName))
        // shown(null, ...) gives AS_SENT when the title already equals the trimmed raw string.
        return DisplayDecision(shown(null, p.title, trimmed), "")
    return DisplayDecision(DisplayVerdict.Station, "")
}

/** shown = "artist - title" (TRIMMED) or the bare title when the artist is null (TRIMMED
 *  title-only); AS_SENT when that text EQUALS the trimmed raw. */
private fun shown(artist: String?, title: String, trimmed: String): DisplayVerdict {
    val s = if (artist == null) title else "$artist - $title"
    // Example: for raw "Now playing: A - B", if cleaning leaves artist A and title B, the text "A
    // - B" differs from the raw, so the verdict is TRIMMED(A, B). For raw "A - B", the verdict is
    // AS_SENT.
    return if (trimmed == s) DisplayVerdict.AsSent else DisplayVerdict.Trimmed(artist, title)
}
