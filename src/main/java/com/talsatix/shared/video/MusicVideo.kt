package com.talsatix.shared.video

import com.talsatix.shared.net.percentEncode
import java.util.Locale

// The video id guard and the URL shapes built from it. Every id is validated by [VIDEO_ID]
// before it is spliced into a URL.

/** A platform video id: 11 chars of [A-Za-z0-9_-]. */
val VIDEO_ID: Regex = Regex("^[A-Za-z0-9_-]{11}$")

/** The video id when it matches, else null. */
fun videoIdOrNull(raw: String?): String? = raw?.takeIf { VIDEO_ID.matches(it) }

/** Canonical watch URL for a validated id; null for anything else. */
fun youtubeWatchUrl(id: String): String? =
    videoIdOrNull(id)?.let { "https://www.youtube.com/watch?v=$it" }

/** Search-fallback URL for the named song; null when there is no usable query. */
fun youtubeSearchUrl(artist: String?, title: String): String? {
    // Whitespace runs collapse to one space and the query is capped at 200 chars. The final trim
    // drops a space left at the cut. A null artist leaves just the title: (null, "  Song ") gives
    // "Song".
    val q = ((artist ?: "") + " " + title).trim().replace("\\s+".toRegex(), " ").take(200).trim()
    if (q.isEmpty()) return null
    return "https://www.youtube.com/results?search_query=" + percentEncode(q)
}

/**
 * A locale code of two or three lowercase letters, such as "en" or "fil".
 */
private val LANG: Regex = Regex("^[a-z]{2,3}$")

private val YOUTUBE_HOSTS: Set<String> = setOf(
    "www.youtube.com",
    "youtube.com",
    "m.youtube.com",
    "youtu.be",
)

/**
 * The single-video player page. Carries only the id and the locale code — never an artist, a
 * title, or a search term.
 */
fun videoPageUrl(id: String, lang: String?): String? {
    val v = videoIdOrNull(id) ?: return null
    // A locale that fails LANG only drops the hl parameter; the URL is still built.
    val hl = lang?.takeIf { LANG.matches(it) }?.let { "&hl=$it" } ?: ""
    return "https://app.example/app/video?v=$v$hl"
}

/**
 * The external-playback allowlist: a watch link or search fallback may leave the host for
 * YouTube — these hosts, the default HTTPS port — and nothing else. No subdomains, no
 * lookalikes, no smuggled authority (userinfo, backslash).
 */
fun isYoutubeExternal(url: String): Boolean {
    if (!url.startsWith("https://")) return false
    val rest = url.substring(8)
    val end = rest.indexOfAny(charArrayOf('/', '?', '#'))
    val authority = if (end < 0) rest else rest.substring(0, end)
    if (authority.isEmpty() || authority.contains('@') || authority.contains('\\')) return false
    // Only an exact ":443" suffix is stripped. Any other port leaves a colon in the host, which
    // never matches the set, so it is refused.
    val host = if (authority.endsWith(":443")) authority.dropLast(4) else authority
    // Lowercasing with Locale.ROOT keeps the match independent of the device locale.
    return host.lowercase(Locale.ROOT) in YOUTUBE_HOSTS
}
