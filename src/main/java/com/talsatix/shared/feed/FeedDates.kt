/*
 * Turns feed date and duration text into numbers. parse tries, in order, an ISO date-time with
 * offset, a bare ISO date taken as UTC midnight, and finally RFC 1123 after swapping a known zone
 * name for its offset. duration folds colon-separated parts in base 60.
 */
package com.talsatix.shared.feed

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Dates and durations as feeds write them. */
object FeedDates {
    private val zoneNames = mapOf(
        "UT" to "+0000", "Z" to "+0000", "EST" to "-0500", "EDT" to "-0400", "CST" to "-0600",
        "CDT" to "-0500", "MST" to "-0700", "MDT" to "-0600", "PST" to "-0800", "PDT" to "-0700",
    )

    /**
     * Epoch milliseconds of an RFC 822 date (RSS pubDate) or an RFC 3339 date (Atom published or
     * updated, dc:date); null when the text is neither.
     */
    fun parse(text: String): Long? {
        // Runs of whitespace are collapsed first, so a doubled space does not break the fixed RFC
        // 1123 pattern.
        val s = text.trim().replace(Regex("\\s+"), " ")
        if (s.isEmpty()) return null
        runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        runCatching { return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        val zone = s.substringAfterLast(' ')
        // A text ending " EDT" ends " -0400" instead; unknown zone words leave the text as it is.
        val rfc822 = zoneNames[zone.uppercase()]?.let { s.dropLast(zone.length) + it } ?: s
        return runCatching {
            ZonedDateTime.parse(rfc822, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        }.getOrNull()
    }

    /** Seconds of an itunes:duration written as s, m:s or h:m:s; 0 when unreadable. */
    fun duration(text: String): Int {
        val parts = text.trim().split(':')
        if (parts.size > 3) return 0
        var seconds = 0.0
        // "1:02:03" gives (1×60+2)×60+3 = 3723. A negative or non-numeric part returns 0, and
        // fractions are kept until toInt truncates them.
        for (p in parts) seconds = seconds * 60 + (p.trim().toDoubleOrNull()?.takeIf { it >= 0 } ?: return 0)
        return seconds.toInt()
    }
}
