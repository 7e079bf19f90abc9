package com.talsatix.shared.library

import kotlin.text.isSurrogate

// OPML export serialiser. Attribute values escape TAB/LF/CR as character
// references so they survive attribute-value normalisation on read.
// Characters XML 1.0 does not allow (other control characters, U+FFFE,
// U+FFFF and lone surrogates) are dropped.
object Opml {
    /** Builds an OPML 2.0 document; a show without a feed URL gets no xmlUrl. */
    fun build(title: String, createdAtMs: Long, shows: List<OpmlShow>): String = buildString {
        // The output is always declared UTF-8, and escape keeps non-ASCII characters as they are.
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<opml version="2.0">""")
        appendLine("  <head>")
        appendLine("    <title>${escape(title)}</title>")
        appendLine("    <dateCreated>${rfc822(createdAtMs)}</dateCreated>")
        appendLine("  </head>")
        appendLine("  <body>")
        for (s in shows) {
            val t = escape(s.title)
            val feed = s.feedUrl
            // type="rss" is written only together with xmlUrl.
            append(if (feed != null) """    <outline type="rss" text="""" else """    <outline text="""")
            append(t)
            append("\" title=\"")
            append(t)
            append('"')
            if (feed != null) {
                append(" xmlUrl=\"")
                append(escape(feed))
                append('"')
            }
            // htmlUrl is written for every show.
            appendLine(" htmlUrl=\"${escape(s.pageUrl)}\"/>")
        }
        appendLine("  </body>")
        // append followed by appendLine ends the document with exactly one line break.
        append("</opml>")
        appendLine()
    }

    /**
     * This is used for both element text and attribute values. Both quote kinds are escaped, so
     * either quoting style works.
     */
    fun escape(s: String): String = buildString {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A well-formed high+low surrogate pair is kept as one unit; a lone surrogate is
            // dropped.
            val pair = c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()
            val ok = if (pair) {
                true
            } else if (c.isSurrogate()) {
                false
            } else {
                // Below space, only TAB, LF and CR pass. DEL and C1 controls are kept because XML
                // 1.0 allows them.
                c == '\t' || c == '\n' || c == '\r' || (c >= ' ' && c != '\uFFFE' && c != '\uFFFF')
            }
            if (ok) {
                when (c) {
                    '&' -> {
                        append("&amp;")
                    }
                    '<' -> {
                        append("&lt;")
                    }
                    '>' -> {
                        append("&gt;")
                    }
                    '"' -> {
                        append("&quot;")
                    }
                    '\'' -> {
                        append("&apos;")
                    }
                    '\t' -> {
                        // A literal TAB, LF or CR inside an attribute would be read back as a
                        // space.
                        append("&#9;")
                    }
                    '\n' -> {
                        append("&#10;")
                    }
                    '\r' -> {
                        append("&#13;")
                    }
                    else -> {
                        append(c)
                    }
                }
                // c is the high surrogate, already appended by the else branch; this adds its low
                // half.
                if (pair) append(s[i + 1]) // keep the pair; the StringBuilder joins them
            }
            i += if (pair) 2 else 1
        }
    }

    /**
     * Epoch millis -> RFC 822 date ("Tue, 02 Jul 2024 10:00:00 GMT"), UTC.
     * Civil-from-days conversion over floored day counts.
     */
    fun rfc822(ms: Long): String {
        // floorDiv rounds toward negative infinity, so -1 ms becomes 1969-12-31 23:59:59 rather
        // than a time after midnight 1970.
        val secs = Math.floorDiv(ms, 1000L)
        val days = Math.floorDiv(secs, 86400L)
        val sod = (secs - days * 86400L).toInt()
        // This shifts day 0 to 0000-03-01, so each 400-year era starts in March and the leap day
        // falls last. For example, ms 0 gives z 719468, era 4, doe 135080, yoe 369, doy 306 and mp
        // 10, which is 01 Jan 1970.
        val z = days + 719468
        val era = Math.floorDiv(z, 146097L)
        val doe = (z - era * 146097).toInt() // [0, 146096]
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365 // [0, 399]
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100) // [0, 365]
        val mp = (5 * doy + 2) / 153 // [0, 11]
        val day = doy - (153 * mp + 2) / 5 + 1
        val month = if (mp < 10) mp + 3 else mp - 9
        // mp 10 and 11 are January and February, which belong to the following civil year.
        val year = yoe + era * 400 + if (month <= 2) 1 else 0
        // 1970-01-01 was a Thursday.
        val wd = WEEKDAYS[Math.floorMod(days, 7L).toInt()]
        return "$wd, ${day.two()} ${MONTHS[month - 1]} $year ${(sod / 3600).two()}:${(sod / 60 % 60).two()}:${(sod % 60).two()} GMT"
    }

    private fun Int.two(): String = if (this < 10) "0$this" else "$this"

    private val WEEKDAYS = arrayOf("Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed")
    private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
}

/** The public website page for a show. */
fun showPageUrl(slug: String): String = "https://shows.example/podcast/$slug"
