package com.talsatix.shared.transcript

/** How often the reader follows the playhead. */
const val TRANSCRIPT_POLL_MS: Long = 250

/** How long a cached transcript is trusted before revalidation. */
const val TRANSCRIPT_REVALIDATE_MS: Long = 6L * 60 * 60 * 1000

/** Whether the jump-to-now control should show: not following, and the current line is off screen. */
fun showJumpToNow(
    following: Boolean,
    current: Int,
    firstVisible: Int,
    lastVisible: Int,
): Boolean = !following && current >= 0 && (current < firstVisible || current > lastVisible)

/**
 * The last line whose cue time is at or before [positionMs]: the line playback
 * is in. -1 before the first cue, and for any transcript that is not timed.
 * Binary search.
 *
 * Untimed lines are transparent to the search: the midpoint is walked back to
 * the nearest timed line before it is read.
 */
fun lineAt(t: Transcript, positionMs: Long): Int {
    if (!t.timed) return -1
    var lo = 0
    var hi = t.lines.lastIndex
    var answer = -1
    while (lo <= hi) {
        // The unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
        val mid = (lo + hi) ushr 1
        var m = mid
        // The walk stops at lo. Lines below lo are already decided.
        while (m >= lo && t.lines[m].startMs == null) m--
        if (m < lo) {
            // everything from lo to mid is untimed: only timed lines after mid
            lo = mid + 1
            continue
        }
        // Example: starts [0, null, 5000, 9000] at 6000 ms give 2.
        val s = t.lines[m].startMs!!
        if (s <= positionMs) {
            answer = m
            // Lines m+1..mid are untimed, so skipping past mid loses no candidate.
            lo = mid + 1
        } else {
            // Line m is after the position and m+1..mid are untimed, so all of m..mid is excluded.
            hi = m - 1
        }
    }
    return answer
}

/**
 * Case- and accent-insensitive form of [s]: each char is reduced to its NFD base
 * and lowercased. One char per char, so offsets line up with [s].
 */
fun foldForSearch(s: String): String {
    val out = CharArray(s.length)
    for (i in s.indices) {
        out[i] = nfdFirst(s[i], marksOnly = true).lowercaseChar()
    }
    return out.concatToString()
}

/** Shortest query that searches at all. */
const val SEARCH_MIN_CHARS: Int = 2

/** Cap for displayed hit counts. */
const val SEARCH_COUNT_CAP: Int = 999

/**
 * The needle in its folded form, or null when it is too short to search with.
 * Trimming runs before the length check, so whitespace alone is no query.
 * Shared by [searchLines] and [matchRanges] so the highlight covers exactly the
 * lines search matched.
 */
private fun foldedQuery(query: String): String? {
    val folded = foldForSearch(query.trim())
    return folded.takeIf { it.length >= SEARCH_MIN_CHARS }
}

/**
 * Line indices whose text contains [query], case- and accent-insensitively, in
 * reading order. A needle under [SEARCH_MIN_CHARS] after trim matches nothing.
 */
fun searchLines(t: Transcript, query: String): List<Int> {
    val needle = foldedQuery(query) ?: return emptyList()
    return buildList {
        for (i in t.lines.indices) {
            if (foldForSearch(t.lines[i].text).contains(needle)) add(i)
        }
    }
}

/**
 * Where [query] occurs inside [text] as index ranges, in reading order, case-
 * and accent-insensitively. Folding keeps one char per char, so the ranges are
 * offsets into [text].
 */
fun matchRanges(text: String, query: String): List<IntRange> {
    val needle = foldedQuery(query) ?: return emptyList()
    val folded = foldForSearch(text)
    val ranges = ArrayList<IntRange>()
    var from = 0
    while (true) {
        val at = folded.indexOf(needle, from)
        if (at < 0) break
        ranges.add(at until at + needle.length)
        // Matches do not overlap: "aaa" searched for "aa" yields only 0..1.
        from = at + needle.length
    }
    return ranges
}

/**
 * Next hit after [at] when [forward], else previous; wraps at both ends.
 * Returns -1 for an empty set; an [at] not in the set enters the cycle at
 * its ends.
 */
fun stepHit(count: Int, at: Int, forward: Boolean): Int {
    if (count <= 0) return -1
    return if (forward) {
        // An at of -1, the last index or anything beyond wraps to the first hit.
        if (at < 0 || at >= count - 1) 0 else at + 1
    } else {
        // An at equal to count lands on count - 1, the same as any other out-of-range value.
        if (at <= 0 || at > count) count - 1 else at - 1
    }
}

/** [stepHit] over a hit list. */
fun stepHit(hits: List<Int>, at: Int, forward: Boolean): Int =
    stepHit(hits.size, at, forward)
