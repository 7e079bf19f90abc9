package com.talsatix.shared.player.titles

// Station / junk-title detection.

private const val B = "(?<![A-Za-z0-9_])"
/**
 * Spelled out as ASCII classes: B and E act as word boundaries where only letters, digits and
 * underscore count as word characters, and S matches just these five whitespace characters.
 */
private const val E = "(?![A-Za-z0-9_])"
private const val S = "[ \\t\\n\\u000C\\r]"
private const val D = "[0-9]"

private fun ci(p: String): Regex = Regex(p, RegexOption.IGNORE_CASE)

/**
 * Any single match flags the title. Patterns ending in \z must cover the whole trimmed value; the
 * rest match anywhere unless anchored with ^.
 */
private val STATION_PATTERNS: List<Regex> = listOf(
    // Status signals anywhere
    ci("${B}station${S}*(is${S}*)?(online|offline|loading|starting|buffering)$E"),
    // "live stream" / "on air" / "off air"
    ci("${B}(live${S}*stream|on${S}*air|off${S}*air|coming${S}*up|stay${S}*tuned)$E"),
    // "commercial break" / "ad break" / "break time"
    ci("${B}(commercial${S}*break|ad${S}*break|break${S}*time)$E"),
    // Frequency readings — must start the title
    ci("^$D{2,4}${S}*(fm|am|mhz|khz)$E"),
    // "broadcasting live" / "broadcast from" / "broadcast on"
    ci("${B}(broadcasting|broadcast)$S*(live|from|on)$E"),
    // "the best for/of/in"
    ci("${B}the${S}+best${S}+(for|of|in)$E"),
    // "your/the number one station"
    ci("${B}(your|the)$S+(number|#)$S*$D*$S*(station|radio|hit|music|choice)$E"),
    // "non stop music" / "non-stop hits" / "nonstop jams"
    ci("${B}(non[ \\t\\n\\u000C\\r-]*stop|nonstop)$S+(music|hits|jams)$E"),
    // "greatest hits" / "best hits"
    ci("${B}(greatest|best)${S}+hits$E"),
    // Placeholder values
    ci("^(default|unknown|untitled|test|none|null|n/a|tba|tbd)\\z"),
    // Generic track number emitted as title: "Track 01", "track 12"
    ci("^track$S*$D+\\z"),
    // Generic source names: "audio", "audio file", "stream 2".
    ci("^(audio|stream|media)$S*(file|track|clip)?$S*$D*\\z"),
    // Two bare alphanumeric words joined by a pipe: "abc|123".
    ci("^[a-z0-9]+\\|[a-z0-9]+\\z"),
    // Station imaging and calls to action: jingles, promos, idents,
    // mobile app and website prompts. Bounded keywords avoid catching
    // bands named e.g. "The Promos".
    ci("${B}(jingle|promo|bumper|sweeper|liner|stinger|ident)$E"),
    ci("${B}(download|install)$S+(our|the|free)$E"),
    ci("${B}(mobile$S+app|application|app$S+store|google$S+play|play$S+store)$E"),
    ci("${B}(subscribe|follow$S+us|like$S+us|visit$S+us)$E"),
    ci("${B}(studio|contact|email|phone|call$S+us|whatsapp)$S*[@:]"),
    ci("^https?://|^www\\."),
    ci("\\.(com|org|net|fm|am|co|ch|de|fr|it|es|ru|pl|nl|at|uk|au|br|jp|cz|ua|sk|hr|hu|ro|bg|se|no|dk|fi|be|pt|gr|ie|cl|info|radio|music|live|tv|io|online)$E"),
    // "DJ Mike Llama" / "Llama Whippin'"
    ci("${B}(llama$S*whipp|dj$S*mike$S*llama|azuracast)$E"),
    // "Be right back" / "stand by"
    ci("${B}(be right back|brb|stand$S*by)$E"),
    // Download-site leftovers ("Backup Folder", "Downloaded from ...")
    ci("${B}(y2mate|x2download|savefrom|fdownloader|mp3jaja|mp3juice)$E"),
    ci("^downloaded?$S+from$S+"),
    ci("${B}backup$S*folder$E"),
)

fun isStationMetadata(value: String): Boolean {
    val v = goTrimSpace(value)
    // An empty value after trimming counts as station metadata.
    if (v.isEmpty() || isInvalidName(v)) return true
    return STATION_PATTERNS.any { it.containsMatchIn(v) }
}

// Station name with trailing "(...)" / "[...]" groups and " - X" style
// suffixes removed repeatedly, then normalized.
fun stationBaseName(name: String): String {
    var s = goTrimSpace(name)
    // Repeats until a pass changes nothing; every change shortens s, so the loop ends. Example:
    // "Radio X (Live) - Rock [HD]" loses "[HD]" and " - Rock", then "(Live)" on the next pass,
    // giving "Radio X".
    while (true) {
        val before = s
        // Drop a trailing "(...)" / "[...]" group.
        if (s.isNotEmpty() && (s.last() == ')' || s.last() == ']')) {
            val open = if (s.last() == ']') '[' else '('
            val i = s.lastIndexOf(open)
            if (i >= 0) s = goTrimSpace(s.substring(0, i))
        }
        // Drop a trailing " - X" / " – X" / " — X" segment.
        for (sep in listOf(" - ", " \u2013 ", " \u2014 ")) {
            val i = s.lastIndexOf(sep)
            if (i >= 0) s = goTrimSpace(s.substring(0, i))
        }
        if (s == before) break
    }
    return normalizeTrack(s)
}

private const val COMPACT_MIN = 5

internal fun compactForm(normalized: String): String {
    val c = normalized.replace(" ", "")
    // Counts code points, so a surrogate pair counts once; anything under five yields "".
    return if (codePointCount(c) < COMPACT_MIN) "" else c
}

/**
 * Assumes single spaces between words; an empty string still gives 1.
 */
internal fun tokens(normalized: String): Int =
    normalized.count { it == ' ' } + 1
