package com.talsatix.shared.sync

import com.talsatix.shared.store.PositionConflict
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition
import kotlin.math.abs

/**
 * Positions closer than this are not worth a prompt. Applies to episodes, and to books whose
 * chapter matches.
 */
public const val CONFLICT_MIN_GAP_MS: Long = 30_000

/**
 * Build the prompt a conflict deserves, or null when there is nothing to ask.
 *
 * With no position on this device ([here] is null) there is no prompt.
 */
public fun conflictPromptOf(c: PositionConflict, here: StoredPosition?): ConflictPrompt? {
    here ?: return null
    val key = PositionKey(c.kind, c.id)
    val hereMs = here.input.positionMs
    return when (c.kind) {
        RecordKind.EPISODE -> {
            // The test is strict, so two positions exactly 30,000 ms apart still prompt.
            val near = abs(c.serverPositionMs - hereMs) < CONFLICT_MIN_GAP_MS
            if (near) null else ConflictPrompt(key, hereMs, null, c.serverPositionMs, null, null)
        }
        RecordKind.BOOK -> {
            // Without the server's chapter id there is nothing to show.
            val other = c.serverChapterId ?: return null
            val chapterDiffers = other != here.input.chapterId
            val gap = abs(c.serverPositionMs - hereMs)
            // A different chapter prompts even when the positions are close. The same chapter
            // needs a gap of at least 30,000 ms.
            if (!chapterDiffers && gap < CONFLICT_MIN_GAP_MS) null
            else
                ConflictPrompt(
                    key,
                    hereMs,
                    here.input.chapterNumber,
                    c.serverPositionMs,
                    c.serverChapterNumber,
                    other,
                )
        }
        else -> null
    }
}
