package com.talsatix.shared.player

/**
 * Presentation snapshot of the "up next" surface.
 *
 * @param rows Menu rows to show.
 * @param source Which queue the rows come from.
 * @param current Index of the playing item.
 * @param count Number of queued items.
 */
data class UpNextView(
    val rows: List<QueueRow>,
    val source: QueueTarget,
    val current: Int,
    val count: Int,
)
