package com.talsatix.shared.widget

/**
 * The rich widget contract: a static snapshot the shell writes for a glanceable provider to render
 * now playing, favourites, recents and the up-next count. [labels] carry the translated surface
 * strings; [now] is null when there is nothing to show yet.
 */
data class WidgetSnapshot(
    val v: Int = WidgetJson.VERSION,
    val writtenAtMs: Long,
    val locale: String,
    val now: NowCard?,
    val favourites: List<ItemTile>,
    val recents: List<ItemTile>,
    val upNextCount: Int,
    val labels: WidgetLabels,
)
