/*
 * Guesses whether stream metadata is a fixed station slogan rather than a track. A close match to
 * the station name wins first. Otherwise an artist-title separator clears the metadata, and only
 * then are prefixes, exact phrases and domain or station words checked.
 */
package com.talsatix.shared.player.titles

private val STATIC_TRACK_SEPARATOR = Regex(
    """[ \t\n\u000C\r][-–—:][ \t\n\u000C\r]|[ \t\n\u000C\r]by[ \t\n\u000C\r]""",
    RegexOption.IGNORE_CASE,
)

private val STATIC_PREFIXES = listOf(
    "live", "streaming", "playing", "broadcasting", "welcome to", "listen to",
    "you are listening", "the best", "your favorite", "number one", "radio",
    "fm ", "am ",
)

private val STATIC_EXACT = setOf(
    "music", "music 24 7", "music non stop", "music nonstop", "hits", "hits 24 7",
    "hits non stop", "hits nonstop", "songs", "tunes", "commercial free", "ad free",
    "no ads", "unknown", "no data", "no info", "offline",
)

private fun staticWords(value: String): Set<String> =
    normalizeTrack(value).split(' ').filter { it.isNotEmpty() && codePointCount(it) > 2 }.toSet()

/**
 * This is shared words over all distinct words: {radio, alpha, live} against {radio, alpha} gives
 * 2/3, which is under the 0.7 cut.
 */
private fun staticWordSimilarity(left: String, right: String): Double {
    val l = staticWords(left)
    val r = staticWords(right)
    if (l.isEmpty() || r.isEmpty()) return 0.0
    val intersection = l.count { r.contains(it) }.toDouble()
    return intersection / (l + r).size.toDouble()
}

fun isLikelyStaticMetadata(metadata: String, stationName: String): Boolean {
    val normalized = normalizeTrack(metadata)
    if (normalized.isEmpty()) return false
    if (stationName.isNotEmpty() && staticWordSimilarity(metadata, stationName) >= 0.7) return true
    // This runs after the name check, so a station name echoed around " - " still counts as
    // static.
    if (STATIC_TRACK_SEPARATOR.containsMatchIn(metadata)) return false
    for (prefix in STATIC_PREFIXES) {
        // The trailing space stops "radio" from matching "radiohead".
        if (normalized == prefix || normalized.startsWith("$prefix ")) return true
    }
    if (normalized in STATIC_EXACT) return true
    return normalized.startsWith("www ") ||
        normalized.contains(" com") ||
        normalized.contains(" fm") ||
        normalized.contains(" radio")
}
