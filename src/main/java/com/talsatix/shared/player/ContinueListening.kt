package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PlaybackStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

// Continue-listening resolution: pure functions plus a thin store-reading edge that feeds them.
private const val END_MARGIN_MS = 1000L

/**
 * Example: 61000 ms left rounds up to 2 minutes, and 1 ms left shows 1.
 */
private const val MS_PER_MINUTE = 60000L

/**
 * "Xm left" for a position: the rounded-up minutes left, or null when the duration is unknown or
 * not positive, the position is negative, or nothing is left.
 */
fun minutesLeft(
    positionMs: Long,
    durationMs: Long?,
): Int? {
    // A zero or negative duration counts as unknown.
    val duration = durationMs?.takeIf { it > 0 } ?: return null
    if (positionMs < 0) return null
    val left = duration - positionMs
    // At or past the end nothing is shown, never "0m left".
    if (left <= 0) return null
    // Round up so "1m left" means some time remains, and never show less than one minute.
    return ((left + MS_PER_MINUTE - 1) / MS_PER_MINUTE).toInt().coerceAtLeast(1)
}

/**
 * Decides what to restore from the last-played anchor: the item with its stored position and
 * queue, or null with the reason nothing can be restored.
 */
fun restoreOf(
    last: LastPlayed?,
    account: AccountId,
    stored: StoredPosition?,
    queue: List<PlayableItem>,
): RestoreRead =
    if (last == null) {
        RestoreRead(null, RestoreReason.NONE)
    } else {
        val item = last.item
        // Live is checked before the account, so a live anchor restores under any account.
        if (item.kind.isLive) {
            // Live ignores the account and position; the queue is used only when it holds the
            // anchor, otherwise the item alone.
            val at = storedAnchor(queue, item)
            RestoreRead(
                Restored(item, if (at >= 0) queue else listOf(item), at.coerceAtLeast(0), 0L, null, null),
                RestoreReason.OK,
            )
        } else if (last.account != account) {
            // Never restore another account's item.
            RestoreRead(null, RestoreReason.OTHER_ACCOUNT)
        } else {
            val ref = item.ref
            // Items without a matching ref, recordings and items with a blank title can't be
            // resumed.
            if (ref == null || !refMatchesKind(item) || item.isRecording || item.title.isBlank()) {
                RestoreRead(null, RestoreReason.UNAVAILABLE)
            } else {
                // A chapter ref must match the chapter id the position was stored for.
                val chapter = stored?.input?.chapterId
                // A stored position without a chapter id does not invalidate the ref.
                val invalid = ref.kind == RecordKind.CHAPTER && chapter != null && chapter != ref.id
                if (invalid) {
                    RestoreRead(null, RestoreReason.STALE_CHAPTER)
                } else {
                    // An unknown duration never counts as finished; completion is the explicit
                    // flag or a position within the end margin.
                    val duration = (stored?.input?.durationMs ?: item.durationMs)?.takeIf { it > 0 }
                    // With no stored position the restore starts at 0, and a negative one is
                    // clamped to 0.
                    val pos = (stored?.input?.positionMs ?: 0L).coerceAtLeast(0L)
                    val finished = stored?.input?.completed == true
                    // Example: with a 60000 ms duration, 59000 ms or later counts as finished. A
                    // duration of 1000 ms or less always counts as finished.
                    if (finished || (duration != null && pos >= duration - END_MARGIN_MS)) {
                        RestoreRead(null, RestoreReason.FINISHED)
                    } else {
                        // A negative anchor falls back to the item alone at index 0.
                        val at = storedAnchor(queue, item)
                        RestoreRead(
                            Restored(
                                item,
                                if (at >= 0) queue else listOf(item),
                                at.coerceAtLeast(0),
                                pos,
                                duration,
                                account,
                            ),
                            RestoreReason.OK,
                        )
                    }
                }
            }
        }
    }

/**
 * Reads the last-played anchor, queue and stored position from the store and resolves them with
 * [restoreOf]. Any store failure degrades to [RestoreReason.NONE].
 */
fun readRestore(
    store: PlaybackStore,
    account: AccountId,
): RestoreRead =
    try {
        // The anchor is read from the device-wide setting, so it is checked against the account it
        // records.
        val last = decodeLastPlayed(store.setting(AccountId.DEVICE, "playback.last"))
        val item = last?.item
        // Another account's non-live anchor skips the queue and position reads, and restoreOf then
        // reports OTHER_ACCOUNT. Queue entries that decode to null or aren't accepted are dropped.
        if (item != null && (item.kind.isLive || last?.account == account)) {
            // Only live anchors or the current account's anchor read the queue and position.
            val queue =
                store
                    .queue(account)
                    .mapNotNull { decodePlayable(it.descriptor)?.takeIf(::queueAccepts) }
            val key = positionKeyOf(item)
            // Without a position key, stored stays null, so the restore starts at 0 with the
            // item's own duration.
            val stored = key?.let { store.positionOf(account, it.kind, it.id) }
            restoreOf(last, account, stored, queue)
        } else {
            restoreOf(last, account, null, emptyList())
        }
    } catch (_: RuntimeException) {
        // An unreadable anchor restores nothing.
        RestoreRead(null, RestoreReason.NONE)
    }

/** The position to show: the seeked position wins over the stored one. */
fun Restored.shownMs(): Long = seekedMs ?: positionMs

/** The paused Now projection for the restore target. */
fun Restored.nowState(): NowState =
    NowState(
        mediaId = item.id,
        kind = item.kind,
        title = item.title,
        subtitle = item.subtitle,
        artwork = item.artwork,
        playing = false,
        buffering = false,
        ended = false,
        error = false,
        durationMs = durationMs,
        speed = 1f,
        speedAllowed = false,
        index = index,
        count = items.size,
        item = item,
        // A restore always carries a position, even when it is 0.
        restored = true,
        restoredPositionMs = shownMs(),
    )

/** The queue rows after the restore anchor. */
fun Restored.rows(): List<QueueRow> =
    items
        .withIndex()
        .filter { it.index > index }
        .map { (i, it) -> QueueRow(i, it.id, it.title, it.subtitle, it.artwork) }
