package com.talsatix.shared.widget

/**
 * The now-playing card: title + subtitle + play state + artwork, plus a
 * position/duration so a widget can render an elapsed timer itself.
 */
data class NowCard(
    val playId: String,
    val kind: String,
    val title: String,
    val subtitle: String?,
    val playing: Boolean,
    val live: Boolean,
    val art: String?,
    /** Position in ms at [positionAtMs]; dropped for live/radio (no timeline). */
    val positionMs: Long? = null,
    val positionAtMs: Long? = null,
    val durationMs: Long? = null,
)
