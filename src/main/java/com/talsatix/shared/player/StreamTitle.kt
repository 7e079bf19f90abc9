package com.talsatix.shared.player

import com.talsatix.shared.player.titles.DisplayVerdict
import com.talsatix.shared.player.titles.displayVerdict
import com.talsatix.shared.player.titles.parseStreamTitle

/**
 * Longest stream title shown, in code points; longer titles are ellipsized.
 */
const val MAX_STREAM_TITLE: Int = 160

/** Characters a raw title must not surface: C0 controls (including TAB/newline,
 *  which fold into a single space), DEL and C1 (U+007F..U+009F), the line
 *  terminators U+2028/U+2029, the directional marks U+200E/U+200F,
 *  U+202A..U+202E and U+2066..U+2069, and the BOM U+FEFF. */
private fun isNoise(c: Char): Boolean {
    // Checks one UTF-16 unit, so supplementary characters (surrogates) are never noise.
    val n = c.code
    return n <= 0x1F || n in 0x7F..0x9F ||
        n == 0x2028 || n == 0x2029 ||
        n == 0x200E || n == 0x200F || n in 0x202A..0x202E ||
        n in 0x2066..0x2069 || n == 0xFEFF
}

/**
 * Sanitize a raw title for display: strip noise characters, fold whitespace
 * runs to one space, drop empty or dash/dot-only titles, drop a title equal to
 * the station name (case-insensitively), and cap at [MAX_STREAM_TITLE]
 * (ellipsized). Returns null for "show nothing".
 */
fun cleanStreamTitle(
    raw: String?,
    stationName: String,
): String? {
    if (raw == null) return null
    val text =
        buildString {
            var gap = false
            raw.forEach { c ->
                if (isNoise(c) || c.isWhitespace()) {
                    gap = true
                } else {
                    if (gap && isNotEmpty()) append(' ')
                    gap = false
                    append(c)
                }
            }
        }
    if (text.isEmpty()) return null
    // Drops placeholder titles such as "-", "…" written as dots, or "- . –".
    if (text.all { it == '-' || it == '–' || it == '.' || it == ' ' }) return null
    // Only the station name is trimmed; its inner whitespace is not folded.
    if (text.equals(stationName.trim(), ignoreCase = true)) return null
    // Counts code points, so a surrogate pair counts as one.
    return if (text.codePointCount(0, text.length) <= MAX_STREAM_TITLE) {
        text
    } else {
        var end = 0
        var cps = 0
        while (end < text.length && cps < MAX_STREAM_TITLE) {
            // Steps over a valid surrogate pair as one code point so it is never split; a lone
            // surrogate counts as one.
            end += if (text[end].isHighSurrogate() && end + 1 < text.length && text[end + 1].isLowSurrogate()) 2 else 1
            cps++
        }
        // The result can reach 161 code points: 160 kept plus the ellipsis.
        text.substring(0, end) + "…"
    }
}

/**
 * Decide what to show for a raw stream title:
 *  - no [raw] → nothing;
 *  - rules off → the cleaned title as sent;
 *  - rules on, by the display verdict: a station line → nothing; as sent → the
 *    cleaned raw title with its parsed halves; trimmed → the verdict's halves
 *    joined and cleaned.
 * The halves are kept only when something is shown.
 */
fun judgeStreamTitle(
    raw: String?,
    stationName: String,
    rulesOn: Boolean = true,
): StreamTitleJudgement {
    if (raw == null) return StreamTitleJudgement(DisplayVerdict.AsSent, null)
    // Cleaning still applies, so a title equal to the station name stays hidden.
    if (!rulesOn) return StreamTitleJudgement(DisplayVerdict.AsSent, cleanStreamTitle(raw, stationName))
    return when (val verdict = displayVerdict(raw, stationName).verdict) {
        DisplayVerdict.Station -> StreamTitleJudgement(verdict, null)
        DisplayVerdict.AsSent -> {
            val shown = cleanStreamTitle(raw, stationName)
            val p = parseStreamTitle(raw)
            StreamTitleJudgement(
                verdict,
                shown,
                p.artist.ifEmpty { null }.takeIf { shown != null },
                p.title.ifEmpty { null }.takeIf { shown != null },
            )
        }
        is DisplayVerdict.Trimmed -> {
            // If both halves are blank, the join is null and nothing is shown.
            val shown = cleanStreamTitle(joinStreamTitle(verdict.artist, verdict.title), stationName)
            StreamTitleJudgement(
                verdict,
                shown,
                verdict.artist.takeIf { shown != null },
                verdict.title.takeIf { shown != null },
            )
        }
    }
}

/**
 * Join the trimmed halves that are present into one `Artist - Title` string:
 * both → "a - b"; one → that half; none → null.
 */
fun joinStreamTitle(
    artist: String?,
    title: String?,
): String? {
    val a = artist?.trim().orEmpty()
    val t = title?.trim().orEmpty()
    return when {
        a.isNotEmpty() && t.isNotEmpty() -> "$a - $t"
        t.isNotEmpty() -> t
        a.isNotEmpty() -> a
        else -> null
    }
}

/**
 * The two now-playing lines: while reconnecting or unreachable, the station
 * name over the matching status text; with a stream title, the title over the
 * station name; otherwise the station name over the item subtitle.
 */
fun nowPlayingLines(
    stationName: String,
    itemSubtitle: String?,
    streamTitle: String?,
    status: LiveStatus,
    reconnecting: String,
    unreachable: String,
): NowPlayingLines =
    when {
        // Status comes first, so a stream title never hides reconnecting or unreachable.
        status == LiveStatus.RECONNECTING -> NowPlayingLines(stationName, reconnecting)
        status == LiveStatus.UNREACHABLE -> NowPlayingLines(stationName, unreachable)
        streamTitle != null -> NowPlayingLines(streamTitle, stationName)
        else -> NowPlayingLines(stationName, itemSubtitle)
    }
