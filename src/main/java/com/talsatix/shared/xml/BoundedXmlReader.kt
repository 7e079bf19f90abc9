package com.talsatix.shared.xml

import com.talsatix.shared.feed.FeedError
import kotlin.collections.ArrayDeque
import kotlin.time.TimeSource

/**
 * Small pull parser over a bounded document.
 *
 * The feed is parsed with hard limits (depth, element and attribute count, name length, total
 * bytes, elapsed time) and a closed entity set.
 *
 * The contract is lexical, not merely structural:
 * - Tag shape is validated. Names are [A-Za-z_:][\w:.-]*; an end tag is "</name" followed by
 *   optional whitespace and ">"; an attribute must be separated from what precedes it by
 *   whitespace; attribute values must be quoted.
 * - End tags must match the innermost open element, and there is exactly one root element.
 * - Control characters other than tab, LF and CR, and U+FFFE and U+FFFF are rejected. Character
 *   references are held to the XML 1.0 character range, so "&#xD800;" is rejected.
 * - End-of-line normalisation applies to text and CDATA; comments and processing instructions are
 *   skipped.
 * - DOCTYPE and other declarations are rejected.
 *
 * Charsets: UTF-8 (optionally with BOM), ASCII and ISO-8859-1/Windows-1252. Any other encoding in
 * the declaration is a typed error, not a guess.
 */
internal class BoundedXmlReader(
    bytes: ByteArray,
    private val limits: XmlLimits = XmlLimits(),
) {
    private val started = TimeSource.Monotonic.markNow()
    private val stack = mutableListOf<String>()
    private val queued = ArrayDeque<XmlEvent>()
    private val src: String

    private var pos = 0
    private var rootSeen = false

    // Elements started so far, and loop iterations used to pace the time check.
    private var nodes = 0
    private var ticks = 0

    init {
        if (bytes.size > limits.maxBytes) throw FeedError.TooLarge("feed body over ${limits.maxBytes} bytes")
        // The BOM is stripped before decoding so the declaration check sees "<?xml" at offset 0.
        // It is stripped whatever encoding is declared.
        val bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        src = XmlDecoding.decode(if (bom) bytes.copyOfRange(3, bytes.size) else bytes)
    }

    /**
     * Returns null only after the root element has closed and the input is used up. Every
     * malformed or over-limit input throws a FeedError instead.
     */
    fun next(): XmlEvent? {
        // The End queued by a self-closing element is returned before any further input is read.
        queued.removeFirstOrNull()?.let { return it }
        while (true) {
            ticks++
            if ((ticks and 0x3FF) == 0) checkTime()
            if (pos >= src.length) {
                // An empty or whitespace-only document throws here, because no root element was
                // seen.
                if (stack.isEmpty() && rootSeen) return null
                throw FeedError.Invalid("unexpected end of document")
            }
            if (src[pos] != '<') {
                val lt = src.indexOf('<', pos)
                val end = if (lt < 0) src.length else lt
                // Text is decoded and validated even outside the root, so entities and control
                // characters there are still checked.
                val text = decodeText(pos, end, attribute = false)
                pos = end
                if (stack.isEmpty()) {
                    // Outside the root element only whitespace is allowed.
                    if (text.isNotBlank()) throw FeedError.Invalid("text outside the root element")
                    continue
                }
                if (text.isNotEmpty()) return XmlEvent.Text(text)
                continue
            }
            if (src.startsWith("<!--", pos)) {
                val end = src.indexOf("-->", pos + 4)
                if (end < 0) throw FeedError.Invalid("unterminated comment")
                // Comments are skipped without checking their content.
                pos = end + 3
                continue
            }
            if (src.startsWith("<![CDATA[", pos)) {
                val end = src.indexOf("]]>", pos + 9)
                if (end < 0) throw FeedError.Invalid("unterminated CDATA")
                val raw = src.substring(pos + 9, end)
                pos = end + 3
                if (stack.isEmpty()) throw FeedError.Invalid("CDATA outside the root element")
                checkChars(raw)
                if (raw.isNotEmpty()) return XmlEvent.Text(normalizeNewlines(raw))
                continue
            }
            // This must follow the comment and CDATA checks, since both also start with "<!".
            if (src.startsWith("<!", pos)) throw FeedError.Dtd() // DOCTYPE and declarations are rejected
            if (src.startsWith("<?", pos)) {
                val end = src.indexOf("?>", pos + 2)
                if (end < 0) throw FeedError.Invalid("unterminated processing instruction")
                pos = end + 2
                continue
            }
            return if (src.startsWith("</", pos)) endTag() else startTag()
        }
    }

    private fun checkTime() {
        if (started.elapsedNow() > limits.time) throw FeedError.TimedOut()
    }

    private fun endTag(): XmlEvent {
        pos += 2
        val name = readName()
        skipSpace()
        if (pos >= src.length || src[pos] != '>') throw FeedError.Invalid("malformed end tag")
        pos++
        if (stack.isEmpty() || stack.removeAt(stack.size - 1) != name) throw FeedError.Invalid("mismatched end tag")
        return XmlEvent.End
    }

    private fun startTag(): XmlEvent {
        pos++
        val name = readName()
        // The name is read first, so a second root is reported as such rather than as a malformed
        // tag.
        if (stack.isEmpty() && rootSeen) throw FeedError.Invalid("more than one root element")
        // Self-closing elements count here too, as do their depth checks below.
        if (++nodes > limits.maxNodes) throw FeedError.TooLarge("more than ${limits.maxNodes} elements")
        // At most maxDepth elements may be open at once, so a start tag at depth maxDepth + 1
        // throws.
        if (stack.size >= limits.maxDepth) throw FeedError.TooDeep()
        var attributes: MutableList<XmlAttribute>? = null
        while (true) {
            val hadSpace = skipSpace()
            if (pos >= src.length) throw FeedError.Invalid("unterminated start tag")
            val c = src[pos]
            if (c == '>') {
                pos++
                break
            }
            if (c == '/') {
                if (!src.startsWith("/>", pos)) throw FeedError.Invalid("malformed start tag")
                pos += 2
                // An empty element is exactly its start and end events, with nothing else between,
                // so the end is queued here and returned by the next call. The stack is unchanged.
                rootSeen = true
                queued.addLast(XmlEvent.End)
                return XmlEvent.Start(name, attributes ?: emptyList())
            }
            // "<a b='1'c='2'>" fails here, but ">" and "/>" need no preceding space.
            if (!hadSpace) throw FeedError.Invalid("attribute needs a separating space")
            // The list is created only when the first attribute appears.
            val list = attributes ?: mutableListOf<XmlAttribute>().also { attributes = it }
            // The check runs before each attribute is read, so an element may carry exactly
            // maxAttributes attributes.
            if (list.size >= limits.maxAttributes) throw FeedError.TooLarge("more than ${limits.maxAttributes} attributes")
            val attrName = readName()
            skipSpace()
            if (pos >= src.length || src[pos] != '=') throw FeedError.Invalid("attribute without value")
            pos++
            skipSpace()
            if (pos >= src.length || (src[pos] != '"' && src[pos] != '\'')) {
                throw FeedError.Invalid("unquoted attribute value")
            }
            val quote = src[pos]
            // The value ends at the next quote of the same kind, so "it's" is allowed inside
            // double quotes.
            val end = src.indexOf(quote, pos + 1)
            if (end < 0) throw FeedError.Invalid("unterminated attribute value")
            list.add(XmlAttribute(attrName, decodeText(pos + 1, end, attribute = true)))
            pos = end + 1
        }
        rootSeen = true
        stack.add(name)
        return XmlEvent.Start(name, attributes ?: emptyList())
    }

    private fun skipSpace(): Boolean {
        val from = pos
        while (pos < src.length) {
            val c = src[pos]
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++
            } else {
                break
            }
        }
        return pos > from
    }

    private fun readName(): String {
        val from = pos
        while (pos < src.length && isNameChar(src[pos], pos == from)) {
            // The check runs inside the loop, so scanning stops once a name passes the limit
            // instead of running to its end.
            if (pos - from > limits.maxNameLength) throw FeedError.TooLarge("name too long")
            pos++
        }
        // Rejects tags such as "< a>" and "</>", where no name follows.
        if (pos == from) throw FeedError.Invalid("expected a name")
        return src.substring(from, pos)
    }

    // [A-Za-z_:] then [\w:.-]*; any non-ASCII character is accepted as a name character.
    private fun isNameChar(
        c: Char,
        first: Boolean,
    ): Boolean =
        (c in 'a'..'z') || (c in 'A'..'Z') || c == '_' || c == ':' || c.code > 0x7F ||
            (!first && (c in '0'..'9' || c == '-' || c == '.'))

    private fun decodeText(
        from: Int,
        to: Int,
        attribute: Boolean,
    ): String {
        val raw = src.substring(from, to)
        // Validates characters, decodes entities and turns CR and CRLF into LF.
        if (raw.indexOf('&') < 0 && raw.indexOf('\r') < 0) {
            checkChars(raw)
            if (attribute && raw.indexOf('<') >= 0) throw FeedError.Invalid("< in attribute value")
            return raw
        }
        val out = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (c == '&') {
                val semi = raw.indexOf(';', i)
                // Caps the span from "&" to ";". "&#x10FFFF;" spans 9 and fits.
                if (semi < 0 || semi - i > 12) throw FeedError.Invalid("malformed entity")
                appendEntity(out, raw.substring(i + 1, semi))
                i = semi + 1
            } else if (c == '\r') {
                out.append('\n')
                // CRLF yields one LF and a lone CR also yields LF, in attribute values as well as
                // text.
                i += if (i + 1 < raw.length && raw[i + 1] == '\n') 2 else 1
            } else {
                if (c == '<' && attribute) throw FeedError.Invalid("< in attribute value")
                checkChar(c)
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    private fun appendEntity(
        out: StringBuilder,
        name: String,
    ) {
        when (name) {
            "lt" -> return out.append('<').let {}
            "gt" -> return out.append('>').let {}
            "amp" -> return out.append('&').let {}
            "quot" -> return out.append('"').let {}
            "apos" -> return out.append('\'').let {}
        }
        if (!name.startsWith("#") || name.length < 2) throw FeedError.Invalid("undefined entity")
        val hex = name.startsWith("#x")
        val digits = name.substring(if (hex) 2 else 1)
        // Digits are checked by hand because toIntOrNull also accepts a sign, as in "&#-1;". Only
        // a lowercase "x" marks hex, so "&#X41;" is rejected.
        if (digits.isEmpty() || !digits.all { it in '0'..'9' || (hex && (it in 'a'..'f' || it in 'A'..'F')) }) {
            throw FeedError.Invalid("malformed character reference")
        }
        // toIntOrNull returns null on overflow, e.g. "&#xFFFFFFFFF;".
        val cp = digits.toIntOrNull(if (hex) 16 else 10) ?: throw FeedError.Invalid("malformed character reference")
        val legal =
            cp == 0x9 || cp == 0xA || cp == 0xD || cp in 0x20..0xD7FF || cp in 0xE000..0xFFFD || cp in 0x10000..0x10FFFF
        if (!legal) throw FeedError.Invalid("character reference outside the XML range")
        if (cp >= 0x10000) {
            val v = cp - 0x10000
            // The code point is split into a surrogate pair: U+1F600 gives v = 0xF600, then 0xD83D
            // and 0xDE00.
            out.append((0xD800 + (v shr 10)).toChar()).append((0xDC00 + (v and 0x3FF)).toChar())
        } else {
            out.append(cp.toChar())
        }
    }

    private fun checkChars(s: String) {
        for (c in s) checkChar(c)
    }

    private fun checkChar(c: Char) {
        // This works on UTF-16 units, so surrogate halves from decoded UTF-8 pass.
        if (c < ' ' && c != '\t' && c != '\n' && c != '\r') throw FeedError.Invalid("control character")
        if (c == 0xFFFE.toChar() || c == 0xFFFF.toChar()) throw FeedError.Invalid("non-character")
    }

    private fun normalizeNewlines(s: String): String =
        if (s.indexOf('\r') < 0) s else s.replace("\r\n", "\n").replace('\r', '\n')
}
