package com.talsatix.shared.player

import java.nio.charset.CharacterCodingException

/**
 * Decode the raw bytes of an ICY block as ICY text. ICY declares no encoding, so
 * treat it as UTF-8 and fall back to Latin-1, which is lossless and never
 * malformed, so a title is always produced.
 */
fun decodeIcyText(b: ByteArray, len: Int = b.size): String {
    return try {
        // Strict decoding makes invalid UTF-8 throw rather than insert replacement chars, which
        // routes it to the Latin-1 fallback.
        b.decodeToString(startIndex = 0, endIndex = len, throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        latin1(b, 0, len)
    }
}

/** Lossless byte→char (Latin-1). Unlike throwOnInvalidSequence this never throws. */
fun latin1(b: ByteArray, off: Int, len: Int): String {
    val sb = StringBuilder(len)
    // Each byte becomes the char with the same code, 0x00..0xFF; the mask stops bytes ≥ 0x80 from
    // sign-extending.
    for (i in off until off + len) sb.append((b[i].toInt() and 0xFF).toChar())
    return sb.toString()
}

// Servers may send several "key='value';" pairs in one block WITHOUT escaping
// single quotes inside the value. A title like
//   StreamTitle='This is 'The One' by 'Oasis'';
// carries bare apostrophes, and stopping at the FIRST "';" truncates the title.
//
// Which terminator is "real" is recoverable by looking at what FOLLOWS it: the
// real one is followed by the end of the block (ignoring NUL/space padding) or
// by another "key='" pair, whereas a quote inside the value is followed by more
// value text. Fallbacks below still return something when no terminator agrees.
fun parseStreamTitle(block: String): String? {
    val key = "StreamTitle='"
    val start = block.indexOf(key)
    // No StreamTitle key gives null, while StreamTitle=''; gives an empty string.
    if (start < 0) return null
    val from = start + key.length
    // Matches the start of a following key=' pair, leading whitespace allowed.
    val pair = Regex("""^\s*[A-Za-z][A-Za-z0-9_]*='""")
    var i = block.indexOf("';", startIndex = from)
    var lastClose = -1
    while (i >= 0) {
        lastClose = i
        // i + 2 skips the "';" itself. Example: in StreamTitle='Rock';n'Roll'; the first "';" is
        // followed by n'Roll'; (no pair), so the search goes on and the title is Rock';n'Roll.
        if (block.substring(i + 2).trimEnd('\u0000', ' ')
                .let { it.isEmpty() || pair.containsMatchIn(it) }
        ) return block.substring(from, i)
        i = block.indexOf("';", startIndex = i + 1)
    }
    // No terminator that agrees:
    // - some "';" found → take the value up to the last one.
    // - none → an unterminated title; strip trailing NUL padding and any stray
    //   `;` or `'` left at the end.
    if (lastClose >= 0) return block.substring(from, lastClose)
    return block.substring(from).trimEnd { it == '\u0000' || it == ';' || it == '\'' }
}
