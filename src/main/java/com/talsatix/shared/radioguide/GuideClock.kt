package com.talsatix.shared.radioguide

/** Floor division / modulo, floored for negative dividends too. */
private fun floorDiv(a: Long, b: Long): Long = if (a >= 0) a / b else -((-a + b - 1) / b)

private fun floorMod(a: Long, b: Long): Long = a - floorDiv(a, b) * b

private const val MINUTE_MS = 60_000L
private const val DAY_MS = 24 * 60 * MINUTE_MS

/** Day-of-week for an instant in the given fixed UTC offset, 0 = Monday. */
fun weekdayOf(epochMs: Long, offsetSec: Int): Int {
    // Shifts to local wall-clock time before flooring: with offset 0, -1 ms lands on day -1, a
    // Wednesday.
    val localDay = floorDiv(epochMs + offsetSec * 1000L, DAY_MS)
    return floorMod(localDay + 3, 7).toInt() // epoch day 0 is a Thursday
}

/** UTC offset (sec) of `zone` at epoch `ms`, or null if the zone is unknown. */
typealias OffsetFn = (zone: String, epochMs: Long) -> Int?

/** Converts the wall-clock `localMs` in `zone` to a UTC instant.
 *  Returns null if `zone` has no known offset. */
private fun toUtc(zone: String, localMs: Long, offset: OffsetFn): Long? {
    val localOffset = offset(zone, localMs) ?: return null
    // First guess reads localMs as UTC; the offset is then re-read at that guess so instants near
    // an offset change use the offset in force there. Example: offset 3600 turns local 10:00 into
    // 09:00 UTC.
    val guess = localMs - localOffset * 1000L
    val guessOffset = offset(zone, guess) ?: return null
    return localMs - guessOffset * 1000L
}

/** The UTC `Airing` of `entry` on the local epoch day `epochDay`. */
private fun onDate(entry: GuideEntry, epochDay: Long, offset: OffsetFn): Airing? {
    val midnight = epochDay * DAY_MS
    val startMs = toUtc(entry.zone, midnight + entry.startMin * MINUTE_MS, offset) ?: return null
    val endMs = toUtc(entry.zone, midnight + entry.endMin * MINUTE_MS, offset) ?: return null
    return Airing(startMs, endMs)
}

/** The zone-local epoch day of the latest weekday `day` on or before the
 *  zone's local date at `nowMs`. Null if `zone` is unknown. */
private fun dateOf(entry: GuideEntry, day: Int, nowMs: Long, offset: OffsetFn): Long? {
    val nowOff = offset(entry.zone, nowMs) ?: return null
    val todayDay = floorDiv(nowMs + nowOff * 1000L, DAY_MS)
    val todayWeekday = floorMod(todayDay + 3, 7)
    // Steps back 0 to 6 days: on a Wednesday (2), day 0 goes back two days and day 4 goes back
    // five, to last Friday.
    return todayDay - floorMod(todayWeekday - day, 7)
}

/** The airing of `entry` on the latest weekday `day` on or before the zone's
 *  local date at `nowMs`. */
fun airing(entry: GuideEntry, day: Int, nowMs: Long, offset: OffsetFn): Airing? =
    dateOf(entry, day, nowMs, offset)?.let { onDate(entry, it, offset) }

/** True when `nowMs` is within the airing [startMs, endMs). */
fun isLive(a: Airing, nowMs: Long): Boolean = a.startMs <= nowMs && nowMs < a.endMs

/** The next upcoming (or currently-live) airing of `entry` for weekday `day`,
 *  anchored to the entry's `zone`. */
fun nextAiring(entry: GuideEntry, day: Int, nowMs: Long, offset: OffsetFn): Airing? {
    val d = dateOf(entry, day, nowMs, offset) ?: return null
    val cur = onDate(entry, d, offset) ?: return null
    // An airing that has already ended this week is replaced by the same slot seven days later.
    return if (cur.endMs <= nowMs) onDate(entry, d + 7, offset) else cur
}
