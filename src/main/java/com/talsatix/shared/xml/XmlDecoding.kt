/*
 * Turns the feed's raw bytes into a string. declaredEncoding reads the encoding named in a leading
 * XML declaration, and decode sends that lowercased name to strict UTF-8 or to a single-byte
 * mapping. Any other declared name raises UnsupportedEncoding, and bytes with no usable
 * declaration are read as UTF-8.
 */
package com.talsatix.shared.xml

import com.talsatix.shared.feed.FeedError
import java.nio.charset.CharacterCodingException

internal object XmlDecoding {
    private val cp1252 = intArrayOf(
        0x20AC, 0x81, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
        0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0x8D, 0x017D, 0x8F,
        0x90, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
        0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0x9D, 0x017E, 0x0178,
    )

    fun decode(bytes: ByteArray): String {
        val declared = declaredEncoding(bytes)
        if (declared != null) {
            return when (declared) {
                "utf-8", "utf8" -> decodeUtf8(bytes)
                "iso-8859-1", "latin1", "latin-1", "windows-1252", "cp1252", "us-ascii", "ascii" -> latin(bytes)
                else -> throw FeedError.UnsupportedEncoding(declared)
            }
        }
        return decodeUtf8(bytes)
    }

    private fun declaredEncoding(bytes: ByteArray): String? {
        val head = StringBuilder()
        val limit = minOf(bytes.size, 200)
        // Masking with 0x7F keeps the scan ASCII whatever the real encoding, and only the first
        // 200 bytes are examined.
        for (i in 0 until limit) head.append((bytes[i].toInt() and 0x7F).toChar())
        val s = head.toString()
        if (!s.startsWith("<?xml")) return null
        val end = s.indexOf("?>")
        // Without a closing "?>" in that window, the whole head is searched.
        val decl = if (end < 0) s else s.substring(0, end)
        val at = decl.indexOf("encoding")
        if (at < 0) return null
        var i = at + 8
        // Skips spaces and equals signs in any mix, so both encoding = "x" and encoding"x" reach
        // the quote.
        while (i < decl.length && (decl[i] == ' ' || decl[i] == '=')) i++
        if (i >= decl.length || (decl[i] != '"' && decl[i] != '\'')) return null
        val close = decl.indexOf(decl[i], i + 1)
        if (close < 0) return null
        return decl.substring(i + 1, close).trim().lowercase()
    }

    private fun decodeUtf8(bytes: ByteArray): String =
        try {
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            throw FeedError.Invalid("invalid UTF-8")
        }

    private fun latin(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // Bytes 0x80 to 0x9F are looked up in cp1252 at v - 0x80, so 0x85 reads index 5. Every
            // other byte keeps its own code point.
            sb.append(if (v in 0x80..0x9F) cp1252[v - 0x80].toChar() else v.toChar())
        }
        return sb.toString()
    }
}
