package com.talsatix.shared.store

import com.talsatix.shared.download.AutoUsageRow
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.db.TalsaTixDatabase
import kotlin.random.Random

/**
 * SQLDelight-backed local store.
 *
 * Reads and writes run under [lock].
 */
class LocalStore(
    private val clock: StoreClock,
    private val lock: StoreLock,
    private val db: TalsaTixDatabase,
) : AccountData {

    /** Position saves currently on hold, by key. */
    private val positionHolds = LinkedHashMap<HoldKey, HeldPosition>()

    /** Listen writes currently on hold. */
    private val listenHolds = ArrayList<HeldListen>()

    private class HeldPosition(val account: AccountId, val input: PositionInput, val stampMs: Long)

    /** A random id for one listening session. */
    fun newListenId(): String =
        Random.nextLong().toULong().toString(16).padStart(16, '0') +
            Random.nextLong().toULong().toString(16).padStart(16, '0')

    fun extendListen(
        account: AccountId,
        listenId: String,
        stationId: String,
        startedAtMs: Long,
        listenSeconds: Long,
        notify: Boolean,
    ): WriteResult {
        // The device pool records no listens.
        val device = account == AccountId.DEVICE
        // Reported as committed although nothing is written.
        if (device) return WriteResult.COMMITTED
        val now = clock.wallMs()
        // Clamped to one day of seconds, so a negative value becomes 0.
        val seconds = listenSeconds.coerceIn(0, 86400L)
        if (stationId.isRbLocalId()) {
            // Local Radio Browser stations go through a library write, not the playback hold.
            return libraryWrite(notify) {
                rbListenBody(account, stationId, listenId, startedAtMs, seconds, now)
            }
        }
        // On commit, any held entry for this listen and account is discarded. Otherwise the listen
        // is added to listenHolds with the clamped seconds.
        return playback(notify,
            onCommit = { listenHolds.removeAll { it.listenId == listenId && it.account == account } },
            onHold = { listenHolds.add(HeldListen(account, stationId, listenId, startedAtMs, seconds, now)) },
        ) {
            listenBody(account, stationId, listenId, startedAtMs, seconds, now)
        }
    }

    // --- Position conflicts ---

    fun conflictOf(account: AccountId, key: PositionKey): PositionConflict? = lock.withLock {
        // Only episodes and books can have conflicts, so other kinds skip the query.
        if (key.kind != RecordKind.EPISODE && key.kind != RecordKind.BOOK) return@withLock null
        db.libraryQueries.selectConflict(account.value, key.kind.name, key.id)
            .executeAsOneOrNull()?.toConflict()
    }

    /**
     * Settle a conflict. KEEP rewrites the local position, TAKE writes the
     * server's position and chapter over it; either way the conflict row is
     * deleted.
     */
    fun resolveConflict(account: AccountId, key: PositionKey, choice: ConflictChoice): WriteResult =
        lock.withLock {
            // With no conflict there is nothing to settle, and the call counts as committed.
            val conflict = conflictOf(account, key) ?: return@withLock WriteResult.COMMITTED
            // This goes through positionOf, so a save still on hold counts as the local position
            // for KEEP.
            val local = positionOf(account, key.kind, key.id)?.input
            val kept = when (choice) {
                ConflictChoice.KEEP -> local
                ConflictChoice.TAKE -> PositionInput(
                    kind = key.kind,
                    id = key.id,
                    parentId = local?.parentId,
                    chapterId = conflict.serverChapterId ?: local?.chapterId,
                    chapterNumber =
                        if (conflict.serverChapterId != null) conflict.serverChapterNumber
                        else local?.chapterNumber,
                    positionMs = conflict.serverPositionMs,
                    durationMs = local?.durationMs,
                    completed = conflict.serverCompleted,
                )
            }
            val stamp = clock.wallMs()
            // Drop any held save for this key, and restore it if the write does
            // not commit.
            val holdKey = HoldKey(account, key.kind, key.id)
            // The held save is removed before writing, because positionOf lets a held save win
            // over the stored row and would otherwise hide the resolved position.
            val held = positionHolds.remove(holdKey)
            val result = try {
                libraryWrite {
                    // KEEP with no local position writes nothing but still deletes the conflict
                    // row.
                    if (kept != null) positionBody(account, kept, stamp)
                    db.libraryQueries.deleteConflict(account.value, key.kind.name, key.id)
                }
            } catch (e: Exception) {
                WriteResult.DROPPED
            }
            // If the write did not commit, the held save is put back so it is not lost.
            if (result != WriteResult.COMMITTED && held != null) positionHolds[holdKey] = held
            result
        }

    /**
     * A saved position, if any. A save still on hold wins over the stored row.
     */
    fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition? = lock.withLock {
        val held = positionHolds[HoldKey(account, kind, id)]
        // A held save has no server change time yet.
        if (held != null) return@withLock StoredPosition(held.input, held.stampMs, null)
        db.libraryQueries.selectPosition(account.value, kind.name, id).executeAsOneOrNull()
            ?.let {
                StoredPosition(
                    input = PositionInput(
                        kind = RecordKind.valueOf(it.kind),
                        id = it.record_id,
                        parentId = it.parent_id,
                        chapterId = it.chapter_id,
                        chapterNumber = it.chapter_number,
                        positionMs = it.position_ms,
                        durationMs = it.duration_ms,
                        completed = it.completed != 0L,
                    ),
                    changedAtMs = it.changed_at_ms,
                    serverChangedAtMs = it.server_changed_at_ms,
                )
            }
    }

    fun positionConflicts(account: AccountId): List<PositionConflict> = lock.withLock {
        db.libraryQueries.selectConflicts(account.value).executeAsList().map { it.toConflict() }
    }

    // --- Downloads ---

    /**
     * File an item for download. An existing row is kept unless it FAILED, in
     * which case it is requeued. A manual request promotes a non-manual row;
     * an auto request never changes a manual one.
     */
    fun putDownload(
        account: AccountId,
        item: PlayableItem,
        nowMs: Long,
        origin: DownloadOrigin = DownloadOrigin.MANUAL,
    ): DownloadAdd = lock.withLock {
        val disposition = item.downloadable()
        if (disposition != null) return@withLock disposition
        // Items without a ref are refused as live.
        val ref = item.ref ?: return@withLock DownloadAdd.REFUSED_LIVE
        val existing = db.downloadQueries.selectDownload(account.value, item.id).executeAsOneOrNull()
        // A manual request against a non-manual row promotes it.
        val promote = existing != null &&
            origin == DownloadOrigin.MANUAL &&
            existing.origin != DownloadOrigin.MANUAL.name
        // A FAILED row falls through and is requeued. Any other state is left as it is, apart from
        // promotion.
        if (existing != null && existing.state != "FAILED") {
            if (promote) {
                val promoted = commitWithRetry {
                    db.downloadQueries.promoteManual(nowMs, account.value, item.id)
                }
                // A failed promotion is reported as disk full, and the row keeps its origin.
                if (!promoted) return@withLock DownloadAdd.REFUSED_DISK_FULL
            }
            return@withLock DownloadAdd.ALREADY
        }
        val committed = commitWithRetry {
            if (existing == null) {
                db.downloadQueries.insertDownload(
                    account.value, item.id, ref.kind.name, ref.parentId,
                    ref.chapterNumber, encodePlayable(item), nowMs, nowMs, origin.name,
                )
            } else {
                db.downloadQueries.requeueDownload(nowMs, account.value, item.id)
                // A requeued FAILED row is promoted in the same commit.
                if (promote) db.downloadQueries.promoteManual(nowMs, account.value, item.id)
            }
        }
        if (!committed) return@withLock DownloadAdd.REFUSED_DISK_FULL
        if (existing == null) DownloadAdd.QUEUED else DownloadAdd.REQUEUED
    }

    // --- Automatic downloads ---

    /** Auto-origin download rows, one per item; an unknown state reads as FAILED. */
    fun autoItems(): List<AutoUsageRow> = lock.withLock {
        db.downloadQueries.selectAutoItems().executeAsList()
            .distinctBy { it.item_id }
            .map {
                AutoUsageRow(
                    itemId = it.item_id,
                    parentId = it.parent_id,
                    state = DownloadState.entries.firstOrNull { s -> s.name == it.state }
                        ?: DownloadState.FAILED,
                    bytesDone = it.bytes_done,
                    bytesTotal = it.bytes_total,
                    changedAtMs = it.changed_at_ms,
                )
            }
    }

    /** Unfinished automatic downloads as account and item id pairs. */
    fun autoUnfinished(account: AccountId?): List<Pair<AccountId, String>> = lock.withLock {
        // A null account is passed to the query as-is.
        db.downloadQueries.selectAutoUnfinished(account?.value).executeAsList()
            .map { AccountId(it.account_id) to it.item_id }
    }

    /** Every item id the auto-download policy has marked as seen for [account]. */
    fun autoSeen(account: AccountId): Set<String> = lock.withLock {
        db.autoDownloadQueries.selectSeen(account.value).executeAsList().toSet()
    }

    /** Record that these items have been seen by the auto-download policy. */
    fun markAutoSeen(
        account: AccountId,
        podcastId: String,
        itemIds: Collection<String>,
        nowMs: Long,
    ): WriteResult {
        // An empty list opens no write.
        if (itemIds.isEmpty()) return WriteResult.COMMITTED
        return libraryWrite(notify = false) {
            // Duplicates are removed so each id is inserted once.
            for (id in itemIds.distinct()) {
                db.autoDownloadQueries.insertSeen(account.value, id, podcastId, nowMs)
            }
        }
    }

    /** Undo one seen mark. */
    fun unmarkAutoSeen(account: AccountId, itemId: String): WriteResult = libraryWrite(notify = false) {
        db.autoDownloadQueries.deleteSeen(account.value, itemId)
    }

    /**
     * Bound the seen set for one show: drop this show's seen rows not in
     * [keep].
     */
    fun pruneAutoSeen(account: AccountId, podcastId: String, keep: Set<String>): WriteResult =
        libraryWrite(notify = false) {
            db.autoDownloadQueries.pruneSeenForShow(account.value, podcastId, keep)
        }

    /** Drop seen rows for shows not in [followed]. */
    fun pruneAutoSeenShows(account: AccountId, followed: Set<String>): WriteResult =
        libraryWrite(notify = false) {
            db.autoDownloadQueries.deleteSeenForShowsNotIn(account.value, followed)
        }

    /** The episode ids among [itemIds] whose saved position is completed. */
    fun completedEpisodes(account: AccountId, itemIds: Collection<String>): Set<String> = lock.withLock {
        // Item ids take the form "<wire>:<episode id>". Ids without the episode prefix are
        // excluded, and the prefix is stripped before the lookup, so held saves count too.
        val prefix = PlayableKind.PODCAST_EPISODE.wire + ":"
        itemIds.filter { item ->
            item.startsWith(prefix) &&
                positionOf(account, RecordKind.EPISODE, item.removePrefix(prefix))?.input?.completed == true
        }.toSet()
    }

    /** Every readable download row for [account]. */
    fun downloads(account: AccountId): List<DownloadRow> = lock.withLock {
        // Rows that downloadRowOf cannot read are skipped.
        db.downloadQueries.selectDownloads(account.value).executeAsList().mapNotNull { downloadRowOf(it) }
    }

}
