package com.talsatix.shared.player

/**
 * One painted chapter on the progress bar, as fractions of the whole part.
 * [chapter] indexes the list passed to [chapterSegments]; `-1` is the chapterless head
 * before the first real chapter.
 */
public data class ChapterSegment(val start: Float, val end: Float, val chapter: Int)
