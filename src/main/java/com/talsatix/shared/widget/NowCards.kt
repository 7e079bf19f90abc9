package com.talsatix.shared.widget

import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Build the NowCard from the structured state so it carries the position/
 * duration the widget's timer + progress need, plus play/live. Live items
 * carry no position or duration.
 */
fun nowCardOf(n: NowState?, positionMs: Long, nowMs: Long, artName: (String?) -> String): NowCard? {
    if (n == null) return null
    // Live items have no timeline, so position, anchor and duration are left null.
    val live = n.kind.isLive
    return NowCard(
        playId = n.mediaId,
        kind = when (n.kind) {
            PlayableKind.RADIO -> "station"
            PlayableKind.PODCAST_EPISODE -> "episode"
            PlayableKind.AUDIOBOOK_CHAPTER -> "chapter"
        },
        title = n.title,
        subtitle = n.subtitle,
        playing = n.playing,
        live = live,
        art = artName(n.songArtwork ?: n.artwork),
        positionMs = if (live) null else positionMs,
        positionAtMs = if (live) null else nowMs,
        durationMs = if (live) null else n.durationMs,
    )
}

/**
 * The Live Activity content state as JSON: title/subtitle/playing/live/art/
 * startedAtS/durationS, seconds as Double. The start time is derived from the
 * position anchor; without one both times are 0.
 */
fun liveActivityStateJson(c: NowCard): String =
    buildJsonObject {
        put("title", c.title)
        // Null subtitle and art are left out rather than written as JSON null.
        c.subtitle?.let { put("subtitle", it) }
        put("playing", c.playing)
        put("live", c.live)
        c.art?.let { put("art", it) }
        // The wall time playback would have started: anchor 100_000 ms minus position 30_000 ms
        // gives 70.0 s.
        put("startedAtS", if (c.positionAtMs != null && c.positionMs != null) {
            (c.positionAtMs - c.positionMs) / 1000.0
        } else {
            0.0
        })
        // A missing duration is sent as 0.0.
        put("durationS", (c.durationMs ?: 0L) / 1000.0)
    }.toString()
