package com.talsatix.shared.player

import com.talsatix.shared.station.RelatedStation

/** The selectable playback speeds. */
val SPEED_STEPS: List<Float> = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/** The speed label as the user reads it: the [formatSpeed] spelling without the ".0" of whole
 *  values. */
fun speedText(rate: Float): String {
    val one = formatSpeed(rate)
    // For example, "2.0" shows as "2", while "1.25" stays as it is.
    return if (one.endsWith(".0")) one.dropLast(2) else one
}

/** Playback position as a 0..1 fraction, or null while the duration is unknown. */
fun progress(positionMs: Long, durationMs: Long?): Float? =
    if (durationMs != null && durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else null

/** Time left in the item, or null while the duration is unknown. */
fun remainingMs(positionMs: Long, durationMs: Long?): Long? =
    if (durationMs != null && durationMs > 0) (durationMs - positionMs).coerceAtLeast(0) else null

/** The stored Up Next indices that are actually listed: those after the current item (current = -1
 *  when idle, listing the whole queue). */
fun upNextIndices(count: Int, current: Int): IntRange = (current.coerceAtLeast(-1) + 1)..(count - 1)

/** The index where row [from] lands when released after dragging by [offsetPx], kept within the
 *  Up Next range, or null when the order would not change. A release outside every row snaps to
 *  the first or last row. */
fun dragTarget(from: Int, current: Int, count: Int, offsetPx: Float, spans: List<RowSpan>): Int? {
    // A row with no measured span cannot be dragged.
    val row = spans.find { it.index == from } ?: return null
    // The release point is the row's midpoint shifted by the drag. For example, top 100, bottom
    // 160 and offset 45 give 175.
    val release = (row.top + row.bottom) / 2 + offsetPx
    val upNext = upNextIndices(count, current)
    // This also guards coerceIn below, which throws on an empty range, such as when current is the
    // last index.
    if (upNext.isEmpty()) return null
    // Clamping to Up Next means a drop onto the current row or an earlier one lands on the first
    // Up Next slot.
    val to = (spans.find { release >= it.top && release < it.bottom }?.index
        ?: if (release < spans.minOf { it.top }) spans.minOf { it.index } else spans.maxOf { it.index })
        .coerceIn(upNext.first, upNext.last)
    // Returning null when the index is unchanged lets the caller skip a no-op move.
    return to.takeIf { it != from }
}

/** Play-next move for an Up Next row: the (from, to) pair placing it right after [current], or null
 *  when [from] already is the next item. */
fun playNextMove(from: Int, current: Int): Pair<Int, Int>? = if (from > current + 1) from to current + 1 else null

/** Move-up for the Up Next row at [from]: one slot up, or null for the first Up Next slot. */
fun moveUp(from: Int, current: Int): Pair<Int, Int>? = if (from > current + 1) from to (from - 1) else null

/** Move-down for the row at [from]: one slot down, or null at the last slot or at or before
 *  [current]. */
fun moveDown(from: Int, count: Int, current: Int = -1): Pair<Int, Int>? =
    if (from > current && from < count - 1) from to (from + 1) else null

/** Related stations, shown only for radio; null becomes an empty list. */
fun relatedFor(kind: PlayableKind?, related: List<RelatedStation>?): List<RelatedStation> =
    if (kind == PlayableKind.RADIO) related ?: emptyList() else emptyList()
