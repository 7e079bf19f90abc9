package com.talsatix.shared.catalog

/**
 * Only closing tags break lines, so "<p>a</p>b" becomes "a" and "b" on two lines.
 */
private val BREAK_TAGS = Regex("""(?i)</p\s*>|<br\s*/?>|</div\s*>|</li\s*>""")
private val TAGS = Regex("""<[^>]*>""")

// Entities are decoded once, after every tag is stripped, so escaped markup stays literal text.
private val ENTITY = Regex("""&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos);""")
private val SPACES = Regex("""[ \t\u00A0]+""")
/**
 * Two or more line breaks, with stray spaces around them, become exactly one empty line.
 */
private val BLANKS = Regex(""" ?\n ?(?:\n ?)+""")

private fun entity(m: MatchResult): String {
    val e = m.groupValues[1]
    return when (e) {
        "gt" -> ">"
        "lt" -> "<"
        "amp" -> "&"
        "apos" -> "'"
        "quot" -> "\""
        else -> {
            // The match starts with '#'. The regex caps digits at 7 decimal or 6 hex, so parsing
            // cannot overflow: "&#65;" gives 65 and "&#x41;" gives 0x41.
            val code = if (e[1] != 'x' && e[1] != 'X') {
                e.substring(1).toIntOrNull()
            } else {
                e.substring(2).toIntOrNull(16)
            }
            // NUL, out-of-range values and lone surrogates decode to nothing.
            if (code == null || code == 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) ""
            else codePointText(code)
        }
    }
}

/** A code point as text: surrogate pairs for astral values (`Char(0x1F600)` is invalid). */
private fun codePointText(code: Int): String {
    if (code < 0x10000) return code.toChar().toString()
    // Example: 0x1F600 gives c = 0xF600, then the units 0xD83D and 0xDE00.
    val c = code - 0x10000
    return buildString {
        append(Char(0xD800 + (c shr 10)))
        append(Char(0xDC00 + (c and 0x3FF)))
    }
}

/** Flattens HTML to readable text. Closing `p`/`div`/`li` tags and `<br>` become newlines, other
 *  tags are removed and entities decoded after that. Spaces/tabs collapse to one space, lines are
 *  trimmed, blank lines collapse to at most one empty line, and output is capped at [max] characters. */
fun plainText(html: String, max: Int = 4000): String = html
    .replace(BREAK_TAGS, "\n")
    .replace(TAGS, "")
    .replace(ENTITY) { entity(it) }
    .replace("\r", "")
    .replace(SPACES, " ")
    .split('\n').joinToString("\n") { it.trim() }
    .replace(BLANKS, "\n\n")
    .trim().take(max).trimEnd()
