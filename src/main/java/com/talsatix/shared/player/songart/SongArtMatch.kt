package com.talsatix.shared.player.songart

import java.util.Locale

/**
 * Shared song-art title normalization and match rules.
 * Pure: deterministic, no I/O, no clock.
 */

private val WS = '[' + " \\t\\n\\u000C\\r" + ']'
/**
 * Openers and closers need not pair; in "(a [b] c)" only "(a [b]" is removed.
 */
private val bracketed = Regex("""[(\[{][^)\]}]*[)\]}]""")
private val featTail = Regex("""$WS(?:feat\.?|ft\.?|featuring)$WS.*\z""")
private val creditSplit = Regex(
    """$WS*(?:&|,|;|/|${WS}and$WS|${WS}x$WS|${WS}feat\.?$WS|""" +
        """${WS}ft\.?$WS|${WS}featuring$WS|${WS}with$WS)$WS*""",
)

// Like Go's unicode.IsSpace: the ASCII spaces, NEL and NBSP, plus the
// Unicode space, line and paragraph separators.
private fun isGoSpace(c: Char): Boolean = when {
    c == '\t' || c == '\n' || c == '\u000B' || c == '\u000C' ||
        c == '\r' || c == ' ' || c == '\u0085' || c == '\u00A0' -> true
    else -> c.category == CharCategory.SPACE_SEPARATOR ||
        c.category == CharCategory.LINE_SEPARATOR ||
        c.category == CharCategory.PARAGRAPH_SEPARATOR
}

// Simple per-char lowercase mapping (no locale, no special casing).
private fun goLower(s: String): String {
    val b = StringBuilder(s.length)
    for (c in s) {
        b.append(c.lowercaseChar())
    }
    return b.toString()
}

// Like Go's strings.TrimSpace: trims leading/trailing [isGoSpace] chars.
private fun trimGo(s: String): String {
    var a = 0
    var b = s.length
    while (a < b && isGoSpace(s[a])) a++
    while (b > a && isGoSpace(s[b - 1])) b--
    return s.substring(a, b)
}

private fun normalizeName(value: String): String {
    val out = ArrayList<String>()
    val cur = StringBuilder()
    for (c in goLower(value)) {
        if (isGoSpace(c)) {
            if (cur.isNotEmpty()) {
                out.add(cur.toString())
                cur.clear()
            }
        } else {
            cur.append(c)
        }
    }
    if (cur.isNotEmpty()) out.add(cur.toString())
    return out.joinToString(" ")
}

/**
 * Letter and digit tests apply to BMP chars; supplementary code points are kept only inside the
 * two ranges.
 */
private fun keepCodePoint(cp: Int, lead: Char): Boolean =
    if (cp <= 0xFFFF) {
        lead.isLetter() || lead.isDigit()
    } else {
        (cp in 0x20000 until 0x40000) || (cp in 0x1D400 until 0x1D800)
    }

/** Strict provider-title comparison form. */
fun songArtCore(value: String): String {
    // Stripping runs before NFKD, so fullwidth brackets are not treated as brackets.
    var lowered = goLower(trimGo(value))
    lowered = lowered.replace(bracketed, " ")
    // The leading space lets featTail match a credit at the very start.
    lowered = (" " + lowered).replace(featTail, "")

    val out = StringBuilder()
    val folded = nfkd(lowered)
    // Walk by code point: a surrogate pair is kept or dropped as a whole.
    var i = 0
    while (i < folded.length) {
        val c = folded[i]
        if (c.isHighSurrogate() && i + 1 < folded.length && folded[i + 1].isLowSurrogate()) {
            val cp = 0x10000 + ((c.code - 0xD800) shl 10) + (folded[i + 1].code - 0xDC00)
            if (keepCodePoint(cp, c)) out.append(c).append(folded[i + 1])
            i += 2
            continue
        }
        when {
            // NFKD splits accents into combining marks, so "é" ends up as "e".
            c.category == CharCategory.NON_SPACING_MARK -> Unit
            keepCodePoint(c.code, c) -> out.append(c)
        }
        i++
    }
    // Input with no letters or digits, such as "!!!", falls back to its lowercased,
    // space-collapsed original.
    return if (out.isEmpty()) normalizeName(value) else out.toString()
}

/** True when the core forms match, directly or via one credited name on either side. */
fun songArtistMatches(query: String, returned: String): Boolean {
    val q = songArtCore(query)
    val r = songArtCore(returned)
    // Two empty cores never match each other.
    if (q.isEmpty() || r.isEmpty()) return false
    if (q == r) return true
    // Lowercased first because the split patterns are lowercase; "A & B" yields a part matching
    // query "b".
    for (c in creditSplit.split(goLower(returned))) {
        val part = songArtCore(c)
        if (part.isNotEmpty() && part == q) return true
    }
    for (c in creditSplit.split(goLower(query))) {
        val part = songArtCore(c)
        if (part.isNotEmpty() && part == r) return true
    }
    return false
}

fun songTrackMatches(
    queryArtist: String,
    queryTitle: String,
    returnedArtist: String,
    returnedTitle: String,
): Boolean {
    if (trimGo(returnedArtist).isEmpty() || trimGo(returnedTitle).isEmpty()) return false
    // Titles must match in core form; artists may also match through one credited name.
    return songArtCore(queryTitle).let { it.isNotEmpty() && it == songArtCore(returnedTitle) } &&
        songArtistMatches(queryArtist, returnedArtist)
}

private const val MAX_URL_BYTES = 2048

/**
 * Returns the trimmed [raw] when it is an acceptable absolute https cover
 * URL, otherwise an empty string.
 */
fun deezerCover(raw: String): String {
    // Placeholder image paths with an empty segment are rejected.
    if ("/images/cover//" in raw || "/images/artist//" in raw) return ""
    val value = trimGo(raw)
    // The limit counts UTF-8 bytes, not chars.
    if (value.isEmpty() || value.encodeToByteArray().size > MAX_URL_BYTES) return ""
    // Control chars and DEL are rejected.
    if (value.any { it < ' ' || it == '\u007F' }) return ""
    // Scheme checked exactly (case-sensitive).
    if (!value.startsWith("https://")) return ""
    val rest = value.substring(8)
    if ('#' in rest) return ""
    val authority = rest.substringBefore('/').substringBefore('?')
    // Empty authority or userinfo ('@') is rejected.
    if (authority.isEmpty() || '@' in authority) return ""
    val path = rest.substring(authority.length).substringBefore('?')
    // An empty or bare "/" path is rejected.
    if (path.isEmpty() || path == "/") return ""
    // Host without port, lowercased, trailing dots removed.
    val host = authority.substringBefore(':')
        .lowercase(Locale.ROOT).trimEnd('.')
    if (host.isEmpty() || host == "localhost" || host.endsWith(".localhost")) return ""
    // Bracketed (IP literal) hosts are rejected.
    if (host.startsWith("[")) return ""
    // All-numeric hosts (IPv4-looking spellings) are rejected.
    if (host.all { it.isDigit() || it == '.' }) return ""
    return value
}
