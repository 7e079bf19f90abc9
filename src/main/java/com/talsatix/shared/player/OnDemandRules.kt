package com.talsatix.shared.player

import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

/* Pure player rules: playback speed, queue admission, position samples, smart rewind and resume. */

internal const val MIN_SPEED = 0.25f
internal const val MAX_SPEED = 4.0f

/** Maximum number of items in the queue. */
internal const val MAX_QUEUE = 500

/** Settings key for the default playback speed, stored as text. */
internal const val SPEED_SETTING_KEY = "playback.speed"

/** Clamps a speed into the allowed range and rounds it to the nearest 0.05× step. */
private fun roundSpeed(x: Float): Float = Math.rint((x.coerceIn(MIN_SPEED, MAX_SPEED) * SPEED_STEP).toDouble()).toFloat() / SPEED_STEP

/** Live plays at 1×; a present finite speed rounds into range; absence is 1×. */
fun speedFor(kind: PlayableKind, stored: Float?): Float = when {
    kind.isLive -> 1f
    stored == null || !stored.isFinite() -> 1f
    else -> roundSpeed(stored)
}

/** True iff speed is acceptable without remapping; live accepts ONLY 1×. */
fun acceptsSpeed(kind: PlayableKind, speed: Float): Boolean = when {
    !speed.isFinite() -> false
    // This is an exact float comparison: a live item accepts only a speed of exactly 1f.
    kind.isLive -> speed == 1f
    else -> speed in MIN_SPEED..MAX_SPEED
}

/**
 * Speeds snap to a 0.05× grid: 1.37 × 20 = 27.4, which rints to 27, and 27 / 20 gives 1.35.
 */
private const val SPEED_STEP = 20f // 1/20 = 0.05× grid

/**
 * Signs, exponents, "NaN", a leading dot and a bare trailing dot ("1.") never match, so such text
 * is absent.
 */
private val SPEED_TEXT = Regex("\\d{1,2}(\\.\\d{1,4})?")

/** Parses a speed setting strictly: one or two digits with up to four decimals, within half a step of the allowed
 *  range, rounded to the grid. Anything else is absent. */
fun parseSpeed(text: String?): Float? {
    val trimmed = text?.trim() ?: return null
    if (!SPEED_TEXT.matches(trimmed)) return null
    val value = trimmed.toFloatOrNull() ?: return null
    // The bounds sit half a step (0.025) outside the allowed range. Near-edge text such as "0.23"
    // or "4.02" is accepted and clamps to 0.25 or 4.0.
    return if (value.isFinite() && value in 0.225f..4.025f) roundSpeed(value) else null
}

/** Renders a speed on the 0.05× grid as decimal text (1 → "1.0", 1.5 → "1.5"). */
fun formatSpeed(speed: Float): String = roundSpeed(speed).toString()

/** Whether an item may enter the queue: recordings never; live only as a radio station without a ref and with a
 *  non-empty station id; anything else only with a ref that matches its kind. */
fun queueAccepts(item: PlayableItem): Boolean =
    when {
        item.isRecording -> false
        // Live kinds other than RADIO never enter the queue. The bare id "radio:" is also
        // rejected.
        item.kind.isLive -> item.kind == PlayableKind.RADIO && item.ref == null &&
            item.id.startsWith(STATION_ID_PREFIX) && item.id.length > STATION_ID_PREFIX.length
        else -> item.ref != null && refMatchesKind(item)
    }

/** Live items never enter the synced queue. */
fun syncQueueAccepts(item: PlayableItem): Boolean = queueAccepts(item) && !item.kind.isLive

private const val STATION_ID_PREFIX = "radio:"

/** The position a sample lands on, or nothing: only non-live items whose ref matches their kind produce one. The
 *  position is clamped to zero and to a positive duration; an episode records its own id, a chapter its book. */
fun positionSample(item: PlayableItem, positionMs: Long, durationMs: Long?, edge: PositionEdge, naturalEnd: Boolean): PositionInput? {
    if (item.kind.isLive || !refMatchesKind(item)) return null
    val ref = item.ref ?: return null
    // A zero or negative duration counts as unknown, so the position is then left uncapped.
    val duration = (durationMs ?: item.durationMs)?.takeIf { it > 0 }
    // For example, -500 becomes 0, and 130_000 with a duration of 120_000 becomes 120_000.
    val position = positionMs.coerceAtLeast(0L).let { if (duration != null) it.coerceAtMost(duration) else it }
    val completed = naturalEnd || edge == PositionEdge.ENDED
    return when (ref.kind) {
        RecordKind.EPISODE -> PositionInput(RecordKind.EPISODE, ref.id, ref.parentId, null, null, position, duration, completed)
        else -> PositionInput(RecordKind.BOOK, ref.parentId, null, ref.id, ref.chapterNumber, position, duration, completed)
    }
}

/** The stored position row an item writes to, if any. */
fun positionKeyOf(item: PlayableItem): PositionKey? =
    positionSample(item, 0L, null, PositionEdge.TICK, naturalEnd = false)?.let { PositionKey(it.kind, it.id) }

const val POSITION_TICK_MS = 15_000L
const val LISTEN_BEAT_MS = 60_000L

/** Upper bound on the listening seconds one beat may claim. */
internal const val MAX_LISTEN_SECONDS = 24L * 60L * 60L // 86_400

/** Smart rewind on resume, by how long playback was paused: nothing under a minute, then 10 s under an hour,
 *  20 s under a day, 30 s beyond. */
internal const val REWIND_NONE_UNDER_MS = 60_000L
internal const val REWIND_SHORT_MS = 10_000L
internal const val REWIND_MEDIUM_MS = 20_000L
internal const val REWIND_LONG_MS = 30_000L

private const val HOUR_MS = 60L * 60L * 1_000L
private const val DAY_MS = 24L * HOUR_MS

/**
 * Each lower bound is inclusive: 59_999 gives 0, 60_000 gives 10_000, and 3_600_000 gives 20_000.
 */
fun smartRewindMs(pausedForMs: Long): Long = when {
    pausedForMs < REWIND_NONE_UNDER_MS -> 0L
    pausedForMs < HOUR_MS -> REWIND_SHORT_MS
    pausedForMs < DAY_MS -> REWIND_MEDIUM_MS
    else -> REWIND_LONG_MS
}

private const val END_MARGIN_MS = 1_000L

/** Where play/seek should resume, or nothing for live. Items without a ref, without a stored position, or finished
 *  restart at 0, as does a chapter whose stored position belongs to another chapter. Otherwise the stored position
 *  minus the rewind, clamped to the duration minus the end margin. */
fun resumeAtMs(item: PlayableItem, stored: StoredPosition?, durationMs: Long?, rewindMs: Long = 0L): Long? {
    if (item.kind.isLive) return null
    val ref = item.ref ?: return 0L
    if (stored == null || stored.input.completed) return 0L
    // A book row holds one chapter at a time, so a position saved for another chapter is ignored.
    if (ref.kind == RecordKind.CHAPTER && stored.input.chapterId != ref.id) return 0L
    // A negative rewind counts as none, and rewinding never goes below 0.
    val target = (stored.input.positionMs - rewindMs.coerceAtLeast(0L)).coerceAtLeast(0L)
    // The duration comes from the given value first, then the item, then the stored row.
    val duration = (durationMs ?: item.durationMs ?: stored.input.durationMs)?.takeIf { it > 0 }
    // For example, a stored 119_800 with duration 120_000 resumes at 119_000. A duration of 1 s or
    // less resumes at 0.
    return if (duration != null) target.coerceAtMost((duration - END_MARGIN_MS).coerceAtLeast(0L)) else target
}

// region on-demand recovery (FINITE)

/** How long an on-demand stream may keep failing before playback gives up. */
const val FINITE_GIVE_UP_AFTER_MS = 60_000L

/** What to do about a playback failure. A podcast episode whose ref matches its kind refreshes its source, unless a
 *  refresh already landed since the item was resolved; every other case gives up. */
fun onDemandAction(item: PlayableItem, failure: StreamFailure, refreshedSinceResolve: Boolean): OnDemandAction {
    // refreshedSinceResolve only matters here; for every other item it has no effect.
    if (item.kind == PlayableKind.PODCAST_EPISODE && refMatchesKind(item)) {
        return if (refreshedSinceResolve) OnDemandAction.GIVE_UP else OnDemandAction.REFRESH
    }
    return OnDemandAction.GIVE_UP
}

// endregion
