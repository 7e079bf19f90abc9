package com.talsatix.shared.store

import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.SavedChange
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.decodeBookmarks
import com.talsatix.shared.library.encodeBookmarks
import com.talsatix.shared.library.encodeSaved
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.ListeningPayload
import com.talsatix.shared.sync.OutboxEntry
import com.talsatix.shared.sync.OutboxOp
import com.talsatix.shared.sync.QueueSlot
import com.talsatix.shared.sync.episodeIdOfMedia
import com.talsatix.shared.sync.queueKeysHash

/**
 * The local store: the single owner of the durable on-device writes, scoped per account.
 */
class LocalStore(
    private val clock: StoreClock,
    private val probe: DiskFullProbe,
    private val limits: StoreLimits,
    private val lock: StoreLock,
    private val listener: StoreListener,
    private val db: TalsaTixDatabase,
) : AccountData {

    // - - - - - in-memory hold queues (flush on the next successful commit, oldest first) - - - - -

    private class HeldPosition(
        val account: AccountId,
        val input: PositionInput,
        val stampMs: Long,
    )

    private val positionHolds = LinkedHashMap<HoldKey, HeldPosition>()

    private val listenHolds = ArrayList<HeldListen>()
    private var draining = false

    // Re-persist every held position, then every held listen, oldest first; stop at the first
    // write that still fails so the remaining holds stay in memory. `draining` keeps a drain
    // from re-entering itself.
    private fun drainLocked() {
        if (draining) return
        if (positionHolds.isEmpty() && listenHolds.isEmpty()) return
        draining = true
        try {
            // Iterate a copy so removing a hold inside the loop does not break the iteration over
            // the live map.
            for ((key, h) in positionHolds.entries.toList().map { it.key to it.value }) {
                val ok = try {
                    commitWithRetry { positionBody(h.account, h.input, h.stampMs) }
                } catch (throwable: Exception) {
                    false
                }
                // Stopping here keeps the later holds in order; none is written ahead of one that
                // still fails.
                if (!ok) return
                positionHolds.remove(key)
            }
            for (h in listenHolds.toList()) {
                val ok = try {
                    commitWithRetry {
                        listenBody(h.account, h.stationId, h.clientId, h.startedAtMs, h.listenSeconds, h.stampMs)
                    }
                } catch (throwable: Exception) {
                    false
                }
                if (!ok) return
                listenHolds.remove(h)
            }
        } finally {
            draining = false
        }
    }

    // - - - - - - - - - - - - transaction mechanics & disk-full - - - - - - - - - - - -

    // Run one write attempt in one transaction; null on commit. A failure is offered to the probe
    // (the body's own failure first, else the transaction's): a disk-full failure is returned,
    // any other failure is rethrown.
    private fun attempt(body: () -> Unit): Throwable? {
        var bodyFailure: Throwable? = null
        return try {
            db.transaction {
                try {
                    body()
                } catch (failure: Throwable) {
                    // Keep the body's own failure, since the transaction may surface a different
                    // exception; the probe sees the original first.
                    bodyFailure = failure
                    throw failure
                }
            }
            null
        } catch (outer: Throwable) {
            val cause = bodyFailure ?: outer
            if (!isFull(cause)) {
                // The transaction's exception is what propagates, even when the body's failure was
                // the one checked.
                throw outer
            }
            cause
        }
    }

    // Walks at most 16 levels of the cause chain.
    private fun isFull(failure: Throwable?): Boolean {
        var current = failure
        var depth = 0
        // The cap also stops an endless loop if a cause chain ever refers back to itself.
        while (current != null && depth++ < 16) {
            if (probe.isDiskFull(current)) return true
            current = current.cause
        }
        return false
    }

    // ONE eviction pass + ONE retry of the actual write (never more); false = confirmed
    // disk-full. A non-full failure is rethrown.
    private fun commitWithRetry(notify: Boolean = true, body: () -> Unit): Boolean {
        if (attempt(body) == null) {
            if (notify) listener.changed()
            return true
        }
        // Eviction runs only after a failure the probe classed as disk-full; any other failure has
        // already been rethrown by attempt.
        evictForSpace()
        // A second failure that is not disk-full is rethrown by attempt, not reported as false.
        if (attempt(body) != null) return false
        if (notify) listener.changed()
        return true
    }

    // Free space after a disk-full failure: one eviction transaction, then the oldest evictable
    // seen rows. Both steps are best-effort and never fail the write that triggered them.
    private fun evictForSpace() {
        try {
            db.transaction {
                db.downloadQueries.deleteOldestEvictable(1000L)
            }
        } catch (ignored: Exception) {
            // best-effort
        }
        // A separate try, so a failed download eviction does not skip the seen eviction.
        try {
            db.seenQueries.deleteOldestEvictable(1000L)
        } catch (ignored: Exception) {
            // best-effort
        }
    }

    // Trim the evictable seen rows down to the configured limit.
    private fun enforceSeenLimit() {
        try {
            // For example, 1,050 evictable rows with a limit of 1,000 gives over = 50, and the 50
            // oldest are deleted.
            val over = (db.seenQueries.countEvictable().executeAsOne()) - limits.seenRows
            if (over > 0) db.seenQueries.deleteOldestEvictable(over)
        } catch (ignored: Exception) {
            // best-effort
        }
    }

    // Best-effort cap on the screen rows; never breaks the write it trails.
    private fun enforceScreenLimit() {
        try {
            // Count and delete share one transaction, so the delete works from the count it just
            // read.
            db.transaction {
                val over = db.screenQueries.countRows().executeAsOne() - limits.screenRows
                if (over > 0) db.screenQueries.deleteOldest(over)
            }
        } catch (ignored: Exception) {
            // best-effort
        }
    }

    // Under the lock: commit (with one eviction pass and one retry), then drain the holds.
    // A confirmed full disk refuses the write.
    private fun libraryWrite(notify: Boolean = true, body: () -> Unit): WriteResult =
        lock.withLock {
            if (!commitWithRetry(notify = notify, body = body)) {
                WriteResult.REFUSED_DISK_FULL
            } else {
                // Holds are retried only after a write has just committed, when the disk has taken
                // a write again.
                drainHolds()
                WriteResult.COMMITTED
            }
        }

    // The same machinery for writes that keep an in-memory fallback: any failure of the commit
    // runs `onHold` and reports HELD_IN_MEMORY; a commit runs `onCommit` and drains the holds.
    // Both callbacks run under the store lock.
    private fun playback(
        notify: Boolean,
        onCommit: () -> Unit,
        onHold: () -> Unit,
        body: () -> Unit,
    ): WriteResult =
        lock.withLock {
            val committed =
                try {
                    commitWithRetry(notify = notify, body = body)
                } catch (_: Exception) {
                    false
                }
            if (committed) {
                onCommit()
                drainHolds()
                WriteResult.COMMITTED
            } else {
                onHold()
                WriteResult.HELD_IN_MEMORY
            }
        }

    // Listening sync is never on for the reserved device account.
    private fun listeningOn(account: AccountId): Boolean =
        account != AccountId.DEVICE &&
            db.settingQueries.selectSetting(account.value, "sync.listening.on").executeAsOneOrNull() != null

    // Insert the outbox row for (account, op, key), or bump the existing row's change stamp so it
    // always moves forward.
    private fun upsertListeningOp(
        account: AccountId,
        op: OutboxOp,
        key: String,
        parentId: String?,
        desiredOn: Boolean?,
        now: Long,
    ) {
        val q = db.outboxQueries
        val existing = q.selectByKey(account.value, op.name, key).executeAsOneOrNull()
        if (existing == null) {
            // desiredOn is stored as 1 or 0, or null when the op carries no on/off state.
            q.insertEntry(
                account.value, op.name, key, parentId, desiredOn?.let { if (it) 1L else 0L },
                null, null, null, null, null, null, null, now,
            )
        } else {
            // The stamp always moves forward, even if the wall clock stalls or steps back:
            // existing 5,000 and now 4,990 give 5,001.
            q.touchEntry(maxOf(existing.changed_at_ms + 1L, now), existing.seq)
        }
    }

    // - - - - - - - - - - - - - - the cloud-synced records - - - - - - - - - - - - - -
    // The outbox is written, and listeners notified, only while listening sync is on for the account.

    fun putShowPrefs(account: AccountId, podcastId: String, value: ShowPrefs): WriteResult {
        // The time is read once, before taking the lock, so every op from this call shares one
        // stamp.
        val now = clock.wallMs()
        return lock.withLock {
            val track = listeningOn(account)
            val key = showPrefsKey(podcastId)
            val json = encodeShowPrefs(value)
            // an unchanged value enqueues nothing
            val changed = track &&
                (db.settingQueries.selectSetting(account.value, key).executeAsOneOrNull().orEmpty() != json)
            libraryWrite(notify = changed) {
                db.settingQueries.putSetting(account.value, key, json)
                if (changed) upsertListeningOp(account, OutboxOp.SHOW_PREFS, podcastId, parentId = null, desiredOn = null, now = now)
            }
        }
    }

    // ONE transaction: the saved list stored under "saved.episodes.v1", and each change becomes
    // a SAVED_EPISODE toggle in the outbox.
    fun putSaved(account: AccountId, value: List<SavedEpisode>, changes: List<SavedChange>): WriteResult {
        val now = clock.wallMs()
        return lock.withLock {
            // With no changes the list is still written, but nothing is enqueued and listeners are
            // not notified.
            val track = listeningOn(account) && changes.isNotEmpty()
            libraryWrite(notify = track) {
                db.settingQueries.putSetting(account.value, "saved.episodes.v1", encodeSaved(value))
                if (track) {
                    for (change in changes) {
                        collapseToggle(account, OutboxOp.SAVED_EPISODE, change.episodeId, change.on, !change.on, now, change.podcastId)
                    }
                }
            }
        }
    }

    // ONE transaction: the bookmarks stored under "saved.bookmarks.v1", and each changed bookmark
    // (looked up in the new book, else the previous one) with an episode id becomes a BOOKMARK op.
    fun putBookmarks(account: AccountId, value: BookmarkBook, changedIds: Set<String>): WriteResult {
        val now = clock.wallMs()
        return lock.withLock {
            val track = listeningOn(account) && changedIds.isNotEmpty()
            libraryWrite(notify = track) {
                // The old book is read inside the same transaction before it is overwritten, so a
                // bookmark deleted by this write can still supply its episode.
                val previous = decodeBookmarks(
                    db.settingQueries.selectSetting(account.value, "saved.bookmarks.v1").executeAsOneOrNull(),
                ).value
                db.settingQueries.putSetting(account.value, "saved.bookmarks.v1", encodeBookmarks(value))
                if (track) {
                    for (id in changedIds) {
                        // Ids found in neither book, or whose bookmark has no episode, enqueue
                        // nothing.
                        val note = value.bookmarks.firstOrNull { it.id == id }
                            ?: previous.bookmarks.firstOrNull { it.id == id }
                            ?: continue
                        val parent = note.episodeId ?: continue
                        upsertListeningOp(account, OutboxOp.BOOKMARK, id, parent, desiredOn = null, now = now)
                    }
                }
            }
        }
    }

    // Build the server body for an outbox entry from the current local settings, under the store
    // lock; null when the entry has no payload.
    internal fun listeningPayload(account: AccountId, entry: OutboxEntry): ListeningPayload? =
        lock.withLock {
            when (entry.op) {
                OutboxOp.QUEUE -> {
                    // undecodable queue rows are skipped; the hash covers exactly the slots sent
                    val slots = queue(account).mapNotNull { entry ->
                        decodePlayable(entry.descriptor)?.ref?.let { ref ->
                            QueueSlot(ref.kind.name, ref.id, ref.parentId, ref.chapterNumber)
                        }
                    }
                    // The hash covers only kind and id, so a change in parent or chapter alone
                    // leaves it unchanged.
                    val hash = queueKeysHash(slots.map { it.kind to it.id })
                    ListeningPayload.Queue(slots, hash)
                }

                // The prefs are rebuilt from the current setting at send time, not from the moment
                // of enqueue.
                OutboxOp.SHOW_PREFS -> ListeningPayload.Prefs(decodeShowPrefs(setting(account, showPrefsKey(entry.itemKey))))

                OutboxOp.BOOKMARK -> {
                    val note = decodeBookmarks(setting(account, "saved.bookmarks.v1")).value
                        .bookmarks.firstOrNull { it.id == entry.itemKey }
                    // a bookmark deleted since enqueue takes its episode from the outbox row
                    val parentId = note?.episodeId ?: entry.parentId
                        ?: return@withLock null
                    val episodePk = episodeIdOfMedia(parentId)
                        ?: return@withLock null
                    if (note != null) {
                        ListeningPayload.Bookmark(episodePk, note.positionMs, note.note, note.createdAtMs, false)
                    } else {
                        // A bookmark missing locally is sent as a deletion, stamped with the
                        // outbox row's change time.
                        ListeningPayload.Bookmark(episodePk, 0, "", entry.changedAtMs, true)
                    }
                }

                else -> null
            }
        }
}
