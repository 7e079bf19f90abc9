package com.talsatix.shared.search

/** Minimum normalized query length for an OK query. */
const val SUGGEST_MIN = 2

/** Maximum normalized query length; longer queries are INVALID. */
const val SUGGEST_MAX = 100

/** Result query bound. */
const val RESULTS_MAX = 200

/** The dropdown is capped to 8 entries. */
const val SUGGEST_LIMIT = 8

/** Settle window before a keystroke fires a request. */
const val DEBOUNCE_MS = 200L

/**
 * Tab, LF and CR are left out on purpose: they count as whitespace and fold to spaces, whereas NUL
 * makes the query INVALID.
 */
private fun isControl(c: Char): Boolean =
    c.code in 0x00..0x08 || c == '\u000B' || c == '\u000C' || c.code in 0x0E..0x1F || c == '\u007F'

/** Trim, fold every whitespace run (Unicode spaces included) to one ASCII space, drop a BOM — NFC-form string in. */
private fun collapse(text: String): String {
    val out = StringBuilder()
    var gap = false
    for (c in text) {
        if (c.isWhitespace() || c == '\u00A0' || c == '\uFEFF') {
            gap = true
        } else {
            if (gap && out.isNotEmpty()) out.append(' ')
            gap = false
            out.append(c)
        }
    }
    return out.toString() // trim is inherent: the gap before the first char is never emitted
}

/**
 * Normalize a raw search input: NFC → whitespace fold → trim; over 100 chars is INVALID, under 2 is SHORT.
 * Control characters are INVALID (never stripped-and-sent); non-ASCII passes through in its NFC-normalized form.
 */
fun normalizeQuery(raw: String?): NormalizedQuery {
    if (raw == null) return NormalizedQuery("", QueryStatus.EMPTY)
    // This check runs on the raw input, before NFC or folding.
    if (raw.any(::isControl)) return NormalizedQuery("", QueryStatus.INVALID)
    val text = collapse(nfc(raw))
    return when {
        text.isEmpty() -> NormalizedQuery("", QueryStatus.EMPTY)
        // Limits apply to the folded NFC length in UTF-16 units. A single character like "a" stays
        // SHORT with its text kept.
        text.length > SUGGEST_MAX -> NormalizedQuery("", QueryStatus.INVALID)
        text.length < SUGGEST_MIN -> NormalizedQuery(text, QueryStatus.SHORT)
        else -> NormalizedQuery(text, QueryStatus.OK)
    }
}
