package com.talsatix.shared.catalog

import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl

/**
 * A parsed note: the ordered [blocks] plus its [links].
 * [timeCount] is the number of timestamp spans across all blocks.
 */
data class Notes(val blocks: List<NoteBlock>, val links: List<NoteLink>) {
    /**
     * Recomputed by scanning every span on each read; no blocks give 0.
     */
    val timeCount: Int get() = blocks.sumOf { b -> b.spans.count { it is NoteSpan.Time } }
}

/**
 * File-private, so no code outside this file can use it.
 */
private data class Hit(
    val span: Int,
    val start: Int,
    val end: Int,
    val seconds: Long,
    val atStart: Boolean,
)

/** Maximum number of links retained from one notes body. */
public const val MAX_NOTE_LINKS: Int = 50

private const val DEFAULT_NOTES_MAX = 12_000

// Non-visual elements whose whole subtree is skipped.
private val SKIPPED = setOf(
    "script", "style", "iframe", "noscript", "object", "embed",
    "template", "svg", "head", "title",
)

// Elements that force a paragraph break. Inline markup is absent so formatting survives;
// unknown tags are ignored but their text is kept.
private val BREAKS = setOf(
    "p", "div", "li", "ul", "ol", "br", "tr", "hr", "blockquote",
    "pre", "section", "article", "table", "h1", "h2", "h3", "h4", "h5", "h6",
)

private val HEADINGS = setOf("h1", "h2", "h3", "h4", "h5", "h6")

private val HREF = Regex("""(?i)\bhref\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+))""")
private val NUMERIC = Regex("""&#([0-9]{1,7}|[xX][0-9a-fA-F]{1,6});""")
private val NAMED = Regex("""&([A-Za-z]{2,8});""")

// A timestamp such as 12:34 or 1:02:03.
private val TIME = Regex("""(\d{1,2}):([0-5]\d)(?::([0-5]\d))?""")
private val AMPM = Regex("""^\s*[aApP]\.?[mM]\b""")
private val LEAD = Regex("""^[\s(\[]*$""")

private val ENTITIES = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
    "ndash" to "–", "mdash" to "—", "hellip" to "…", "lsquo" to "‘", "rsquo" to "’",
    "ldquo" to "“", "rdquo" to "”", "copy" to "©", "reg" to "®", "trade" to "™",
    "bull" to "•", "middot" to "·", "laquo" to "«", "raquo" to "»",
)

// Decodes numeric and common named entities.
// Malformed numeric references (zero, surrogates, out of range) are dropped rather than guessed.
internal fun decode(s: String): String {
    if ('&' !in s) return s
    val numeric = NUMERIC.replace(s) { m ->
        val v = m.groupValues[1]
        val code = if (v[0] == 'x' || v[0] == 'X') v.substring(1).toIntOrNull(16) else v.toIntOrNull()
        // Seven decimal digits can reach 9999999 and six hex digits 0xFFFFFF, so the range check
        // is still needed.
        if (code == null || code == 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) "" else codePoint(code)
    }
    return NAMED.replace(numeric) { m -> ENTITIES[m.groupValues[1].lowercase()] ?: m.value }
}

private fun codePoint(code: Int): String {
    if (code < 0x10000) return code.toChar().toString()
    val c = code - 0x10000
    // Encodes as a UTF-16 surrogate pair: 0x1F600 gives c = 0xF600, high 0xD83D and low 0xDE00.
    return charArrayOf((0xD800 + (c shr 10)).toChar(), (0xDC00 + (c and 0x3FF)).toChar()).concatToString()
}

/**
 * Turns timestamps inside text spans into [NoteSpan.Time] spans. Matches glued to other digits,
 * letters or punctuation, followed by am/pm, or not before [duration] are ignored. A single
 * match only counts when nothing but whitespace or brackets precedes it.
 */
internal fun withTimes(spans: List<NoteSpan>, duration: Long?): List<NoteSpan> {
    // Spans must be Text or Link only; any other span type throws here. The joined text lets a
    // match see what precedes it in earlier spans, including link text.
    val combined = spans.joinToString("") { (it as? NoteSpan.Text)?.text ?: (it as NoteSpan.Link).text }
    val hits = ArrayList<Hit>()
    var offset = 0
    spans.forEachIndexed { i, s ->
        if (s is NoteSpan.Text) {
            for (m in TIME.findAll(s.text)) {
                val before = s.text.getOrNull(m.range.first - 1)
                val after = s.text.getOrNull(m.range.last + 1)
                val afterNext = s.text.getOrNull(m.range.last + 2)
                // Version numbers, dates, ratios and decimals are excluded: "v1:02", "1:30.5" and
                // "12:34:567" are rejected, while "12:34." at a sentence end is accepted.
                if (before != null && (before.isLetterOrDigit() || before == ':' || before == '.' ||
                        before == ',' || before == '/' || before == '-') ||
                    after != null && (after.isDigit() || after == ':' || after == '/' ||
                        after == '.' && afterNext?.isDigit() == true)
                ) continue
                if (AMPM.containsMatchIn(s.text.substring(m.range.last + 1))) continue
                val g = m.groupValues
                val seconds = if (g[3].isEmpty()) {
                    // "12:34" gives 754 seconds; "1:02:03" gives 3723.
                    g[1].toLong() * 60 + g[2].toLong()
                } else {
                    g[1].toLong() * 3600 + g[2].toLong() * 60 + g[3].toLong()
                }
                // A null, zero or negative duration disables the upper bound.
                if (duration != null && duration > 0L && seconds >= duration) continue
                val lead = combined.substring(0, offset + m.range.first)
                hits.add(Hit(i, m.range.first, m.range.last + 1, seconds, LEAD.matches(lead)))
            }
        }
        offset += (s as? NoteSpan.Text)?.text?.length ?: (s as NoteSpan.Link).text.length
    }
    // Two or more timestamps anywhere are all kept, as in a chapter list. A lone timestamp is kept
    // only if it opens the notes, after nothing but whitespace or brackets.
    val keep = if (hits.size >= 2) hits else hits.filter { it.atStart }
    if (keep.isEmpty()) return spans
    val out = ArrayList<NoteSpan>()
    spans.forEachIndexed { i, s ->
        val mine = keep.filter { it.span == i }
        if (mine.isNotEmpty() && s is NoteSpan.Text) {
            var at = 0
            for (h in mine) {
                // Relies on hits within a span being ascending and non-overlapping, which is the
                // order findAll produces.
                if (h.start > at) out.add(s.copy(text = s.text.substring(at, h.start)))
                out.add(NoteSpan.Time(s.text.substring(h.start, h.end), h.seconds))
                at = h.end
            }
            if (at < s.text.length) out.add(s.copy(text = s.text.substring(at)))
        } else {
            out.add(s)
        }
    }
    return out
}

/** The normalized href of [raw] if it parses as a safe media URL, otherwise null. */
private fun safeUrl(raw: String): String? =
    (parseSafeMediaUrl(decode(raw).trim()) as? SafeMediaUrlResult.Ok)?.url?.href

private fun hostOf(url: String): String =
    (parseSafeMediaUrl(url) as? SafeMediaUrlResult.Ok)?.url?.host?.removePrefix("www.") ?: url

/**
 * Parses episode-notes HTML into blocks of spans plus the distinct links they contain.
 *
 * [maxChars] bounds the visible text. [durationSeconds] is the known episode length, if any.
 */
public fun parseNotes(html: String, maxChars: Int = DEFAULT_NOTES_MAX, durationSeconds: Long? = null): Notes {
    val p = Parser(maxChars, durationSeconds)
    var i = 0
    val n = html.length
    while (i < n && !p.full) {
        val lt = html.indexOf('<', i)
        if (lt < 0) {
            p.text(html.substring(i))
            break
        }
        if (lt > i) p.text(html.substring(i, lt))
        val next = html.getOrNull(lt + 1)
        // A '<' not followed by a letter, '/' or '!' is literal text, as in "a < b".
        if (next == null || (!next.isLetter() && next != '/' && next != '!')) {
            p.text("<")
            i = lt + 1
            continue
        }
        if (html.startsWith("<!--", lt)) {
            val end = html.indexOf("-->", lt + 4)
            // An unterminated comment discards the rest of the input.
            i = if (end < 0) n else end + 3
            continue
        }
        val gt = tagEnd(html, lt)
        // An unclosed tag discards the rest of the input.
        if (gt < 0) {
            i = n
            break
        }
        val body = html.substring(lt + 1, gt)
        i = gt + 1
        val closing = body.startsWith("/")
        val name = body.removePrefix("/").takeWhile { it.isLetterOrDigit() }.lowercase()
        // Declarations such as <!DOCTYPE html> have no name and are dropped.
        if (name.isEmpty()) continue
        if (!closing && name in SKIPPED) {
            // Everything up to the matching close tag, including descendants, is dropped whole.
            val close = html.indexOf("</$name", i, ignoreCase = true)
            if (close < 0) {
                i = n
                continue
            }
            val end = html.indexOf('>', close)
            i = if (end < 0) n else end + 1
            continue
        }
        when (name) {
            "br", "hr" -> p.flush()
            "a" -> if (closing) p.url = null else {
                val href = HREF.find(body)?.groupValues?.let { it[1].ifEmpty { it[2] }.ifEmpty { it[3] } }
                // An unsafe or missing href leaves the anchor's text unlinked.
                p.url = href?.let(::safeUrl)
            }
            "b", "strong" -> p.bold = if (closing) maxOf(0, p.bold - 1) else p.bold + 1
            "i", "em", "cite" -> p.italic = if (closing) maxOf(0, p.italic - 1) else p.italic + 1
            else -> if (name in BREAKS) {
                // Headings count as bold. Counters are clamped at zero, so a stray closing tag
                // cannot cancel a later opening one.
                if (name in HEADINGS) p.bold = if (closing) maxOf(0, p.bold - 1) else p.bold + 1
                // An opening li starts a bullet; a closing li and every other break tag end the
                // paragraph.
                if (name == "li" && !closing) p.startBullet() else p.flush()
            }
        }
    }
    // Emits any text still pending after the last tag.
    p.flush()
    // Distinct link URLs in order of appearance, at most MAX_NOTE_LINKS.
    val seen = HashSet<String>()
    val links = ArrayList<NoteLink>()
    for (b in p.blocks) for (s in b.spans) {
        // Checking the size first means seen.add is skipped once the cap is reached.
        if (s is NoteSpan.Link && links.size < MAX_NOTE_LINKS && seen.add(s.url)) {
            val host = hostOf(s.url)
            val bare = s.text.startsWith("http://", true) || s.text.startsWith("https://", true) ||
                s.text.startsWith("www.", true)
            // Link text that is itself a URL is replaced by the shorter host.
            links.add(NoteLink(if (bare) host else s.text, s.url, host))
        }
    }
    return Notes(p.blocks, links)
}

/** The `>` that ends the tag starting at [from], skipping quoted attribute values. */
private fun tagEnd(html: String, from: Int): Int {
    var quote = Char.MIN_VALUE
    for (j in from + 1 until html.length) {
        val c = html[j]
        when {
            quote != Char.MIN_VALUE -> if (c == quote) quote = Char.MIN_VALUE
            // A '>' inside a quoted attribute value does not end the tag. An unmatched quote makes
            // the scan return -1.
            c == '"' || c == '\'' -> quote = c
            c == '>' -> return j
        }
    }
    return -1
}
