package com.talsatix.shared.station

import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text

data class StationGuide(val zone: String?, val slots: List<GuideSlot>) {
    /**
     * Shared value for a missing guide, with no zone and no slots.
     */
    companion object { val EMPTY = StationGuide(null, emptyList()) }
}

/** Turn a guide clock (`HH:MM`) into its minute of day; null on any malformed clock. */
fun minutesOf(clock: String?): Int? {
    if (clock == null || clock.length != 5 || clock[2] != ':') return null
    val h = clock.substring(0, 2).toIntOrNull() ?: return null
    val m = clock.substring(3).toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/** Parse a guide body into a `StationGuide`. Null when the data envelope is
 *  absent. Slots whose show id has no `shows[]` name, whose clocks are
 *  malformed, or whose weekday is missing or out of range are dropped. A slot
 *  ending at or before its start runs past midnight. */
fun parseStationGuide(body: String): StationGuide? {
    val data = catalogData(body) ?: return null
    val shows = data.rows("shows")
        .mapNotNull { s ->
            val id = s.text("id") ?: return@mapNotNull null
            val name = s.text("name") ?: return@mapNotNull null
            id to name
        }
        .toMap()
    val slots = data.rows("slots")
        .mapNotNull { o ->
            val showId = o.text("showId") ?: return@mapNotNull null
            val showName = shows[showId] ?: return@mapNotNull null
            val start = minutesOf(o.text("start")) ?: return@mapNotNull null
            val endRaw = minutesOf(o.text("end")) ?: return@mapNotNull null
            // An end at or before the start wraps past midnight. For example, 22:00–02:00 gives
            // start 1320 and end 120 + 1440 = 1560. Equal clocks give a full 24-hour slot.
            val end = if (endRaw > start) endRaw else endRaw + 1440
            val oneTime = o.text("oneTimeDate")
            // Only a 10-character oneTimeDate counts. Any other length falls back to the weekday.
            val date = if (oneTime != null && oneTime.length == 10) oneTime else null
            // Dated slots carry day -1. Weekly slots need a day in 0..6 or are dropped.
            val day = if (date == null) {
                val d = o.int("day") ?: return@mapNotNull null
                if (d !in 0..6) return@mapNotNull null
                d
            } else {
                -1
            }
            GuideSlot(showId, showName, day, date, start, end)
        }
    val tz = data.text("timezone")
    // A blank timezone is treated the same as an absent one.
    return StationGuide(if (tz.isNullOrBlank()) null else tz, slots)
}
