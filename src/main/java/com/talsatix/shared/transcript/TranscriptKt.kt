@file:JvmName("TranscriptKt")

package com.talsatix.shared.transcript

import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.whole

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Bounds on corrupt or hostile data.
const val MAX_TRANSCRIPT_LINES: Int = 2000
const val MAX_LINE_CHARS: Int = 1000
const val MAX_SPEAKER_CHARS: Int = 100
/**
 * 30 days is 2,592,000 s, or 2,592,000,000 ms after scaling, which is past Int range but well
 * within Long.
 */
private const val MAX_START_SECONDS: Long = 30L * 24 * 60 * 60
/**
 * For example, 10 lines need at least 8 timed ones.
 */
private const val TIMED_PERCENT: Int = 80

/**
 * One transcript line: drop control characters, collapse whitespace runs to a
 * single space, cap runaway lines, then trim. Null when nothing readable
 * remains.
 */
private fun cleanLine(raw: String): String? {
    val out = StringBuilder()
    // Whitespace becomes a single deferred space, emitted only before the next
    // visible char: leading whitespace never materializes, trailing is simply
    // never flushed.
    var pendingSpace = false
    for (ch in raw) {
        val isControl = ch.code < 0x20 || ch.code == 0x7F || ch.code in 0x80..0x9F
        // Tab, newline and other whitespace controls fall through to become a single space rather
        // than being dropped.
        if (isControl && !ch.isWhitespace()) continue
        if (ch.isWhitespace()) {
            pendingSpace = out.isNotEmpty()
        } else {
            if (pendingSpace) out.append(' ')
            pendingSpace = false
            out.append(ch)
        }
        // Stops scanning at the cap, so a huge raw string is not walked in full.
        if (out.length >= MAX_LINE_CHARS) break
    }
    val line = out.toString().take(MAX_LINE_CHARS).trim()
    return line.takeIf { it.isNotEmpty() }
}

/**
 * The publisher feed transcript: present iff `transcriptSource` is feed. An
 * absent or unrecognized field means there is nothing to read here.
 */
fun parseTranscript(page: JsonObject): Transcript? {
    val source = when ((page["transcriptSource"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
        "feed" -> TranscriptSource.FEED
        else -> return null
    }
    if (page["transcript"] !is JsonArray) return null // present-but-not-array is drift
    val lines = ArrayList<TranscriptLine>()
    // Starts below zero so that a first start of 0 is accepted.
    var previousStart = -1L
    for (item in page.rows("transcript")) {
        // The cap counts kept lines; skipped items do not use it up.
        if (lines.size >= MAX_TRANSCRIPT_LINES) break
        val text = (item["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
        val line = cleanLine(text) ?: continue
        val speaker = item.text("speaker")?.take(MAX_SPEAKER_CHARS)
        val start = item.whole("startSeconds")
            ?.takeIf { it in 0L..MAX_START_SECONDS }
            ?.times(1000)
            // A line whose time goes backwards would break the binary search;
            // it degrades to untimed instead.
            ?.takeIf { it >= previousStart }
        // A rejected time leaves previousStart alone, so later lines are compared with the last
        // accepted time. Equal times pass.
        if (start != null) previousStart = start
        lines.add(TranscriptLine(startMs = start, speaker = speaker, text = line))
    }
    if (lines.isEmpty()) return null
    val timedCount = lines.count { it.startMs != null }
    // For example, 5 lines with 4 timed gives 400 >= 400, which is timed. A single line is never
    // timed.
    val timed = lines.size >= 2 && timedCount * 100 >= lines.size * TIMED_PERCENT
    // Partial times are dropped wholesale, so an untimed transcript carries no startMs at all.
    val kept = if (timed) lines else lines.map { it.copy(startMs = null) }
    return Transcript(lines = kept, source = source, timed = timed)
}
