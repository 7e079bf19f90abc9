package com.talsatix.shared.store

import com.talsatix.shared.store.db.Outbox
import com.talsatix.shared.store.db.Position_conflict
import com.talsatix.shared.sync.OutboxEntry
import com.talsatix.shared.sync.OutboxOp

/** Map a [Position_conflict] row onto the shared [PositionConflict]. */
internal fun Position_conflict.toConflict(): PositionConflict =
    PositionConflict(
        kind = RecordKind.valueOf(kind),
        id = record_id,
        serverPositionMs = server_position_ms,
        serverChangedAtMs = server_changed_at_ms,
        serverChapterId = server_chapter_id,
        serverChapterNumber = server_chapter_number,
        serverCompleted = server_completed != 0L,
    )

/** Map an [Outbox] row onto the shared [OutboxEntry]. */
fun Outbox.toEntry(): OutboxEntry =
    OutboxEntry(
        seq = seq,
        op = OutboxOp.valueOf(op),
        itemKey = item_key,
        parentId = parent_id,
        desiredOn = desired_on?.let { it != 0L },
        positionMs = position_ms,
        durationMs = duration_ms,
        completed = completed?.let { it != 0L },
        chapterId = chapter_id,
        chapterNumber = chapter_number,
        startedAtMs = started_at_ms,
        listenSeconds = listen_seconds,
        changedAtMs = changed_at_ms,
        generation = generation,
        attempted = attempted != 0L,
        attempts = attempts,
    )
