package com.talsatix.shared.catalog

import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.theme.BookCoverColors
import java.nio.charset.CharacterCodingException

/// The book cover mark: `url#ocbook=1&k=a&i=<id>&t=…&a=…` — a '#' fragment
/// carrying the cover kind and what a generated plate needs to draw itself.
/// 'title' is capped at [MAX_TITLE] (authors at [MAX_AUTHOR]); if the whole
/// link would exceed 2048 characters the author is dropped, then the mark
/// entirely, leaving the url unmarked.
private const val MARK = "#ocbook=1&"
private const val MAX_TITLE = 120
private const val MAX_AUTHOR = 80

/// Cuts to at most [n] chars without splitting a surrogate pair.
private fun cut(text: String, n: Int): String {
    if (text.length <= n) return text
    // A high surrogate at the cut edge is dropped too. For example, with n = 5 and the fifth char
    // opening a pair, 4 chars are kept.
    val end = if (Character.isHighSurrogate(text[n - 1])) n - 1 else n
    return text.substring(0, end)
}

/// Appends the cover mark to [url]. A null url gives null; a url that already
/// has a fragment is returned unmarked.
fun markBookCover(url: String?, kind: String?, id: String, title: String, author: String?): String? {
    if (url == null) return null
    if (url.contains('#')) return url
    var base: String = url + "#ocbook=1&k=" + (if (kind == "generated") "g" else "a") +
        "&i=" + pathSegment(id) + "&t=" + pathSegment(cut(title, MAX_TITLE))
    val by = author?.takeIf { it.isNotBlank() }?.let { "&a=" + pathSegment(cut(it, MAX_AUTHOR)) } ?: ""

    // Under the 2048 cap the author goes first, then the whole mark.
    return if (base.length + by.length <= 2048) {
        base + by
    } else if (base.length <= 2048) {
        base
    } else {
        url
    }
}

/// Reads the mark back off a cover URL, or null when there is none. Parts
/// without a key are skipped; an undecodable value or a missing or empty
/// `k`, `i` or `t` refuses the mark. An empty `a` reads back as no author.
fun readBookCover(artwork: String?): BookCoverMark? {
    if (artwork == null) return null
    val at = artwork.indexOf(MARK)
    if (at < 0) return null

    val fields = HashMap<String, String>()
    for (part in artwork.substring(at + MARK.length).split('&')) {
        val eq = part.indexOf('=')
        // This skips parts with no '=' or an empty key. A repeated key keeps its last value.
        if (eq <= 0) continue
        val value = pctDecode(part.substring(eq + 1)) ?: return null
        fields[part.substring(0, eq)] = value
    }

    // k only has to be non-empty. Values other than "g" still read back as ART.
    val k = fields["k"]?.takeIf { it.isNotEmpty() } ?: return null
    val i = fields["i"]?.takeIf { it.isNotEmpty() } ?: return null
    val t = fields["t"]?.takeIf { it.isNotEmpty() } ?: return null
    return BookCoverMark(
        url = artwork.substring(0, at),
        kind = if (k == "g") BookCoverKind.GENERATED else BookCoverKind.ART,
        id = i,
        title = t,
        author = fields["a"]?.takeIf { it.isNotEmpty() }
    )
}

/// The cover link without its mark.
fun bookCoverUrl(artwork: String?): String? {
    if (artwork == null) return null
    val at = artwork.indexOf(MARK)
    return if (at < 0) artwork else artwork.substring(0, at)
}

/// Picks a palette index for a book plate from an FNV-1a hash of the UTF-8
/// bytes of `id + title`.
fun bookCoverPalette(id: String, title: String): Int {
    var h = 0x811c9dc5L
    for (b in (id + title).encodeToByteArray()) {
        // Masking with 0xFF turns signed bytes above 0x7F into 0..255 before mixing.
        h = h xor (b.toLong() and 0xFF)
        // Masking keeps h within 32 bits and non-negative, so the modulo below yields a valid
        // palette index.
        h = (h * 0x01000193L) and 0xFFFFFFFFL
    }
    return (h % BookCoverColors.palettes.size).toInt()
}

/// The UTF-8 percent-decoder: an incomplete `%` escape, a non-hex digit, a
/// non-ASCII char, or bytes that are not well-formed UTF-8 all give null.
private fun pctDecode(s: String): String? {
    // Each input char yields at most one byte, so s.length bytes always suffice.
    val out = ByteArray(s.length)
    var n = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '%' -> {
                // A '%' needs two more chars after it to form an escape.
                if (i + 3 > s.length) return null
                val hex = s.substring(i + 1, i + 3)
                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                out[n++] = hex.toInt(16).toByte()
                i += 3
            }
            c.code > 0x7F -> return null
            else -> {
                out[n++] = c.code.toByte()
                i++
            }
        }
    }
    return try {
        out.copyOf(n).decodeToString(throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        null
    }
}
