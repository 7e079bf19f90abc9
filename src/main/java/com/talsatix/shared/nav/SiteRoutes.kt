package com.talsatix.shared.nav

import com.talsatix.shared.catalog.isBookSlug
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.clip.isClipCode
import java.nio.charset.CharacterCodingException

// Site path → in-app [Screen] route resolver.
//
// Any site path NOT covered here returns null. The default is REFUSE, never
// claim — to move a surface in, add a case here.

const val MAX_ARG = 200

/**
 * Percent-decode one path segment to UTF-8.
 *
 *  - `+` stays a literal `+` (paths don't use form encoding),
 *  - a malformed escape (`%` not followed by two hex digits) fails the whole
 *    segment,
 *  - raw non-ASCII characters fail the segment,
 *  - invalid UTF-8 fails the segment.
 *
 * Rejects empty results and anything longer than [MAX_ARG] characters.
 */
internal fun decodeSegment(text: String): String? {
    // Bytes, not chars, are collected so a character spread over several escapes, e.g. "%C3%A9",
    // decodes as one "é".
    val out = ArrayList<Byte>()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '%') {
            // The end index is clamped so a trailing "%" or "%4" gives a short string instead of
            // throwing.
            val hex = text.substring(i + 1, minOf(i + 3, text.length))
            if (hex.length != 2) return null // truncated escape at end of string
            val b = hex.toIntOrNull(16) ?: return null // non-hex digits
            // Two hex digits give 0..255, and toByte keeps the low eight bits, so "e9" becomes
            // byte -23.
            out.add(b.toByte())
            i += 3
            continue
        }
        if (c.code >= 0x80) return null // raw non-ASCII must arrive percent-encoded
        out.add(c.code.toByte()) // ASCII only down this branch → UTF-8 == byte
        i++
    }
    val decoded = try {
        // Strict decoding throws on bad UTF-8 instead of inserting U+FFFD, so a lone "%FF" fails.
        out.toByteArray().decodeToString(throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        return null
    }
    // Length is counted in decoded UTF-16 chars, so "%C3%A9" counts as 1.
    return decoded.takeIf { it.isNotEmpty() && it.length <= MAX_ARG }
}

/** A catalog slug segment, decoded + lowercased + validated, or null. */
private fun String.slug(): String? = decodeSegment(this)?.lowercase()?.takeIf { isCatalogSlug(it) }

/** An audiobook-book slug segment, decoded + lowercased + validated, or null. */
private fun String.bookSlug(): String? = decodeSegment(this)?.lowercase()?.takeIf { isBookSlug(it) }

/** Build an [Screen.Episode] from two raw segments, or null if either fails. */
private fun episode(podcast: String, episode: String): Screen? {
    return Screen.Episode(podcast.slug() ?: return null, episode.slug() ?: return null)
}

/**
 * Resolve a site path to an in-app [Screen], or `null` when the path isn't one
 * the app handles.
 *
 * [path] is expected to already be scheme+host-stripped and must start with a
 * single `/`. Any `?query` is ignored and trailing slashes are trimmed; `.` and
 * `..` segments are refused. The optional `#fragment` is only read by the
 * [Screen.Artist] route.
 *
 * Accepted shapes:
 *  - `/charts` → Charts
 *  - `/radio-guide` → Radio guide
 *  - `/collections` → Collections library, `/collections/:slug` → Collection
 *  - `/podcast/:slug` → Show, `/podcast/:slug/episode/:ep` → Episode
 *  - `/listen/podcast/:podcast/:episode` → Episode
 *  - `/listen/audiobook/:slug` → Book
 *  - `/audiobooks/:slug` → Book
 *  - `/artist/:slug#song-:slug` → Artist (the fragment is optional)
 *  - `/genre/:slug` → Genre
 *  - `/station/:slug` → PlayStation
 *  - `/app/up-next` → Up-Next queue
 *  - `/clip/:code` → Clip
 *
 * Everything else → `null`.
 */
fun screenForSitePath(path: String): Screen? {
    // A leading "//" is refused because it reads as a host, not a path.
    if (!path.startsWith("/") || path.startsWith("//")) return null
    // Keep the fragment for the Artist song arm, the only arm that reads it.
    val noQuery = path.substringBefore('?')
    val fragment = if ('#' in noQuery) noQuery.substringAfter('#') else null
    val bare = noQuery.substringBefore('#')
    // trimEnd removes every trailing slash, and drop(1) removes the empty text before the leading
    // one. "/charts//" gives ["charts"], and "/" gives [].
    val segs = bare.trimEnd('/').split('/').drop(1)
    // reject `..`/`.` segments
    if (segs.any { it == ".." || it == "." }) return null
    // Route keywords are matched raw and case-sensitively. Only argument segments are decoded.
    return when (segs.firstOrNull()) {
        "listen" -> when (segs.size) {
            4 -> if (segs[1] == "podcast") episode(segs[2], segs[3]) else null
            3 -> if (segs[1] == "audiobook") segs[2].bookSlug()?.let { Screen.Book(it) } else null
            else -> null
        }
        "charts" -> if (segs.size == 1) Screen.Charts else null
        "radio-guide" -> if (segs.size == 1) Screen.RadioGuide else null
        "collections" -> when (segs.size) {
            1 -> Screen.Collections
            2 -> segs[1].slug()?.let { Screen.Collection(it) }
            else -> null
        }
        "podcast" -> when (segs.size) {
            2 -> segs[1].slug()?.let { Screen.Show(it) }
            // `/podcast/:show/episode/:ep` is the same Episode as
            // `/listen/podcast/:show/:ep`.
            4 -> if (segs[2] == "episode") episode(segs[1], segs[3]) else null
            else -> null
        }
        "audiobooks" -> if (segs.size == 2) segs[1].bookSlug()?.let { Screen.Book(it) } else null
        // `/artist/:slug#song-:songSlug` → Artist with the song slug. Any other
        // fragment (or none) opens the bare artist page.
        "artist" -> if (segs.size == 2) {
            val slug = segs[1].slug() ?: return null
            // A fragment that fails the slug check leaves the song null but still opens the
            // artist.
            Screen.Artist(slug, fragment?.takeIf { it.startsWith("song-") }?.removePrefix("song-")?.slug())
        } else null
        "genre" -> if (segs.size == 2) segs[1].slug()?.let { Screen.Genre(it) } else null
        "station" -> if (segs.size == 2) segs[1].slug()?.let { Screen.PlayStation(it) } else null
        // `/app/up-next` → the Up-Next queue. Any other `/app/...` returns null.
        "app" -> if (segs == listOf("app", "up-next")) Screen.UpNext else null
        // `/clip/<code>` → Clip; the code is decoded, lowercased and must pass
        // the clip-code shape check.
        "clip" -> if (segs.size == 2) {
            decodeSegment(segs[1])?.lowercase()?.takeIf { isClipCode(it) }
                ?.let { Screen.Clip(it) }
        } else null
        else -> null
    }
}
