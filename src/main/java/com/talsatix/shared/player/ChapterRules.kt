package com.talsatix.shared.player

import com.talsatix.shared.show.EpisodeChapter
import kotlin.math.abs

/** Below this many usable chapters "next / previous chapter" is meaningless. */
public const val MIN_CHAPTERS: Int = 2

/**
 * At/under this much elapsed within the chapter, PREVIOUS goes to the previous chapter's
 * start; past it, PREVIOUS restarts the current chapter.
 */
public const val PREVIOUS_RESTART_MS: Long = 3_000

/** More segments than this and the bar goes plain instead. */
public const val MAX_SEGMENTS: Int = 30

/** How long the "return to previous time" affordance lingers after a real jump. */
public const val BACK_PILL_MS: Long = 8_000

/** Slider jumps up to this long are routine seeking, not something to undo. */
public const val SLIDER_JUMP_MS: Long = 15_000

/** Moves shorter than this never count as a jump. */
private const val MIN_JUMP_MS: Long = 1_000

/**
 * Keeps only chapters that start before the known duration; unknown duration trusts the
 * list. Fewer than [MIN_CHAPTERS] usable chapters yields an empty list.
 */
public fun usableChapters(list: List<EpisodeChapter>, durationMs: Long?): List<EpisodeChapter> {
    // A zero or negative duration counts as unknown, so nothing is filtered.
    val live =
        if (durationMs == null || durationMs <= 0) list
        else list.filter { it.startMs < durationMs }
    return if (live.size < MIN_CHAPTERS) emptyList() else live
}

/** Assumes chapters ascending by start. */
public fun chapterAt(ch: List<EpisodeChapter>, posMs: Long): Int {
    var at = -1
    for (i in ch.indices) {
        // The early break relies on ascending order; a position before the first start returns -1.
        if (ch[i].startMs <= posMs) at = i else break
    }
    return at
}

public fun nextChapterStart(ch: List<EpisodeChapter>, posMs: Long): Long? =
    ch.firstOrNull { it.startMs > posMs }?.startMs

public fun previousChapterStart(ch: List<EpisodeChapter>, posMs: Long): Long {
    val at = chapterAt(ch, posMs)
    // Before the first chapter start, PREVIOUS goes to the episode start.
    if (at < 0) return 0L
    val start = ch[at].startMs
    // Example with starts 0 and 60000: at 61000 (1000 in) PREVIOUS goes to 0, and at 65000 (5000
    // in) it restarts at 60000. The first chapter always restarts.
    return if (posMs - start > PREVIOUS_RESTART_MS || at == 0) start else ch[at - 1].startMs
}

/**
 * The scheduled end for a mid-episode start: the next chapter's start, or null to play
 * to the natural end (the anchor is the last chapter).
 */
public fun chapterEndAfter(ch: List<EpisodeChapter>, posMs: Long): Long? = nextChapterStart(ch, posMs)

/**
 * The tick marks + fills for the progress bar, or empty to render the plain bar.
 * Fractions are clamped to [0, 1]; when the first chapter starts after 0, the head
 * `[0, firstStart]` is its own segment with chapter `-1`.
 */
public fun chapterSegments(
    ch: List<EpisodeChapter>,
    durationMs: Long?,
    max: Int = MAX_SEGMENTS,
): List<ChapterSegment> {
    if (durationMs == null || durationMs <= 0) return emptyList()
    // Too many chapters also yields the plain bar; max counts chapters, not the extra head
    // segment.
    if (ch.size < MIN_CHAPTERS || ch.size > max) return emptyList()
    val d = durationMs.toFloat()
    val out = ArrayList<ChapterSegment>(ch.size + 1)
    if (ch[0].startMs > 0) out.add(ChapterSegment(0f, (ch[0].startMs / d).coerceIn(0f, 1f), -1))
    for (i in ch.indices) {
        val end = if (i + 1 < ch.size) ch[i + 1].startMs / d else 1f
        out.add(ChapterSegment((ch[i].startMs / d).coerceIn(0f, 1f), end.coerceIn(0f, 1f), i))
    }
    return out
}

/**
 * Which chapter, if any, a step between [fromMs] and [toMs] entered: the first chapter
 * whose start lies after the lower position and at or before the higher one. Returns
 * null when no boundary is crossed.
 */
public fun crossedStart(ch: List<EpisodeChapter>, fromMs: Long, toMs: Long): Int? {
    val lo = minOf(fromMs, toMs)
    val hi = maxOf(fromMs, toMs)
    for (i in ch.indices) {
        val start = ch[i].startMs
        // The start must lie strictly above lo: a step between 60000 and 90000 with a chapter at
        // 60000 crosses nothing, in either direction.
        if (lo + 1 <= start && start <= hi) return i
    }
    return null
}

/**
 * The "back to previous time" pill for one jump, or null when none applies: moves under
 * [MIN_JUMP_MS] never pill, slider jumps of ≤ [SLIDER_JUMP_MS] don't (routine seeking),
 * anything else arms a [BACK_PILL_MS] window anchored at [fromMs] — the position before
 * the jump.
 */
public fun backPillFor(fromMs: Long, toMs: Long, cause: JumpCause, nowMs: Long): BackPill? {
    val moved = abs(toMs - fromMs)
    if (moved < MIN_JUMP_MS) return null
    // Non-slider jumps pill from 1000 ms; a slider jump needs more than 15000 ms.
    if (cause == JumpCause.SLIDER && moved <= SLIDER_JUMP_MS) return null
    return BackPill(returnMs = fromMs, untilMs = nowMs + BACK_PILL_MS)
}
