package com.talsatix.shared.sync

import com.talsatix.shared.library.historyPlayable
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoreClock
import kotlin.random.Random

/**
 * Drives one account's outbox flush and reads. Its mutable state is guarded by store.lock, and
 * store.flushing excludes concurrent runs.
 */
class SyncEngine(
    private val store: LocalStore,
    private val account: AccountId,
    private val transport: SyncTransport,
    private val decoder: SyncDecoder,
    private val clock: StoreClock,
    private val random: Random,
) {
    /**
     * Failures in a row, capped at MAX_FAILURES; deadlineMs and retryAfterUntilMs are monotonic
     * ms.
     */
    private var failures = 0
    private var deadlineMs = 0L
    private var retryAfterUntilMs = 0L

    /** Retry times of held-back operations, in monotonic ms, per operation,
     *  so a held operation does not delay unrelated entries. */
    private val heldUntilMs = HashMap<OutboxOp, Long>()
    private val heldFailures = HashMap<OutboxOp, Int>()

    /** Monotonic ms before which the listening read is skipped. */
    private var listeningSkipUntilMs = 0L

    init {
        // The device account is rejected at construction.
        require(account != AccountId.DEVICE) { "the guest has nothing to sync" }
    }

    /**
     * retryAfter is the raw header value, parsed by Backoff when the run stops.
     */
    private class Stop(val reason: StopReason, val retryAfter: String?)

    /**
     * Collects results during one run; a stopped run still reports what was sent and rejected.
     */
    private class Progress {
        var sent = 0
        val rejected = mutableListOf<RejectedEntry>()
        var membershipChanged = false
        var positionsMerged = 0
        var readsOff = false
        var historyMerged = 0
        val listening = mutableSetOf<ListeningPart>()
    }

    /** One exclusive flush of the outbox. Returns at once while another
     *  flush runs or the backoff deadline has not passed; a stop keeps every
     *  entry still pending. */
    fun flush(): FlushOutcome = run(reads = false).flush

    /** The flush plus the reads: membership, positions, history and
     *  listening. */
    fun sync(): SyncReport = run(reads = true)

    /** Whether an unsent entry that is not held back is pending. */
    fun hasUnsent(): Boolean {
        // With nothing held, the unsent count alone is enough and no entries are loaded.
        val held = heldOps()
        return if (held.isEmpty()) store.unsentCount(account) > 0
        else store.pendingEntries(account).any { it.op !in held }
    }

    /** Time until the earliest hold on a still-pending operation ends, or
     *  null when nothing is held back. */
    fun heldRetryInMs(): Long? = store.lock.withLock {
        if (heldUntilMs.isEmpty()) return@withLock null
        val now = clock.monotonicMs()
        // Holds on operations that are no longer queued are ignored. Example: a hold until 10_500
        // at now 10_000 gives 500.
        val queued = store.pendingEntries(account).mapTo(HashSet()) { it.op }
        heldUntilMs.filterTo(HashMap()) { (op, until) -> op in queued && until > now }
            .values.minOrNull()?.let { it - now }
    }

    /** Operations whose retry time has not arrived. */
    private fun heldOps(): Set<OutboxOp> = store.lock.withLock {
        if (heldUntilMs.isEmpty()) return@withLock emptySet()
        val now = clock.monotonicMs()
        // Expired holds are filtered out here, not removed; they stay until a success or a
        // switch-off clears them.
        heldUntilMs.filterValues { it > now }.keys.toSet()
    }

    /** Connectivity came back: a pending retry is pulled forward to a short
     *  random delay, but not before a Retry-After. */
    fun onNetworkChanged() = store.lock.withLock {
        if (failures == 0) return@withLock
        // The upper bound of nextLong is exclusive, so the delay is 1 to 30 s. Example: now
        // 100_000 gives a target between 101_000 and 130_000.
        val target = clock.monotonicMs() + random.nextLong(1_000L, 30_001L)
        // This only moves the deadline earlier, and never before the Retry-After floor. Example:
        // deadline 600_000, target 120_000 and floor 300_000 give 300_000.
        if (deadlineMs > target) deadlineMs = maxOf(target, retryAfterUntilMs)
    }

    private fun run(reads: Boolean): SyncReport {
        // The busy check and the setting of the flag happen in one locked section, so two callers
        // cannot both start a run.
        val early = store.lock.withLock {
            if (store.flushing) return@withLock SyncReport(FlushOutcome.AlreadyRunning, false, 0)
            val now = clock.monotonicMs()
            // The deadline applies only while failures are counted; succeeded() resets both.
            if (failures > 0 && now < deadlineMs) {
                return@withLock SyncReport(FlushOutcome.NotYet(deadlineMs - now), false, 0)
            }
            store.flushing = true
            null
        }
        // The try starts only after the flag was set, so a caller that returned early never clears
        // the flag of the flush that is running.
        if (early != null) return early
        return try {
            runSlot(reads)
        } finally {
            store.lock.withLock { store.flushing = false }
        }
    }

    private fun runSlot(reads: Boolean): SyncReport {
        val progress = Progress()
        store.drainHolds()
        // The reads run only when the send loop ended without a stop.
        val stop = sendAll(progress) ?: if (reads) readAll(progress) else null
        // A run with nothing to send still clears the backoff.
        if (stop == null) succeeded()
        val flush = if (stop == null) {
            FlushOutcome.Drained(progress.sent, progress.rejected.toList())
        } else {
            stopped(stop, progress)
        }
        return SyncReport(
            flush = flush,
            membershipChanged = progress.membershipChanged,
            positionsMerged = progress.positionsMerged,
            readsOff = progress.readsOff,
            listening = progress.listening.toSet(),
            historyMerged = progress.historyMerged,
        )
    }

    /** Membership, then positions and history, then the listening read. */
    private fun readAll(progress: Progress): Stop? {
        readMembership(progress)?.let { return it }
        if (!progress.readsOff) {
            // Positions and history are not read while reads are off.
            readPositions(progress)?.let { return it }
            // readPositions may turn reads off, and readHistory checks that flag again itself.
            readHistory(progress)?.let { return it }
        }
        // The listening read runs even with reads off.
        return readListening(progress)
    }

    private fun sendAll(progress: Progress): Stop? {
        while (true) {
            var marked = true
            var payload: ListeningPayload? = null
            // An operation whose retry time has not arrived is SKIPPED, not a
            // stop.
            val held = heldOps()
            // Picking the oldest entry, marking it attempted and taking the listening payload
            // happen under one lock, so the payload matches the entry as it was when marked.
            val entry = store.lock.withLock {
                val oldest = store.oldestEntryExcept(account, held)
                if (oldest != null) {
                    // A false from bookkeep is reported as DISK_FULL throughout this class.
                    marked = store.bookkeep { store.db.outboxQueries.markAttempted(oldest.seq) }
                    if (marked && oldest.op.isListening) {
                        payload = store.listeningPayload(account, oldest)
                    }
                }
                oldest
            } ?: return null
            if (!marked) return Stop(StopReason.DISK_FULL, null)

            if (needsPayload(entry.op) && payload == null) {
                // The payload snapshot is gone: the entry is discarded and
                // recorded as a rejection.
                val discarded = store.bookkeep {
                    store.db.outboxQueries.ackIfUnchanged(entry.seq, entry.generation)
                }
                if (!discarded) return Stop(StopReason.DISK_FULL, null)
                // Status 0 marks a local discard, as opposed to a status the server returned.
                progress.rejected.add(RejectedEntry(entry.op, entry.itemKey, 0))
                continue
            }

            val request = OutboxRequests.forEntry(
                account = account,
                entry = entry,
                sentAtMs = clock.wallMs(),
                payload = payload,
            )
            // Unreachable, including any exception thrown by the transport, stops the run; the
            // entry stays pending, already marked attempted.
            val http = exchange(request) as? SyncAnswer.Http
                ?: return Stop(StopReason.DOWN, null)
            val cls = classifyAnswer(http, request.method)

            // Listening entries: the server switching the feature off turns
            // it off locally, and a server failure holds back only that
            // operation instead of stopping the flush.
            if (entry.op.isListening) {
                // The switch-off is recognised only as a PERMANENT 404 carrying that error code;
                // the loop then goes on with the next oldest entry.
                if (cls == AnswerClass.PERMANENT && http.status == 404 &&
                    errorCodeOf(http.body) == "LISTENING_SYNC_OFF"
                ) {
                    if (!turnListeningOff()) return Stop(StopReason.DISK_FULL, null)
                    continue
                }
                if (cls == AnswerClass.DOWN) {
                    // The next pass of the loop calls heldOps again, which excludes this operation
                    // while its retry time lies ahead, so the loop moves on to other entries.
                    holdBack(entry.op, http.retryAfter)
                    continue
                }
            }
            val stop = when (cls) {
                AnswerClass.OK -> acknowledge(entry, http, progress, payload)
                AnswerClass.PERMANENT ->
                    reject(entry, http, progress)
                AnswerClass.UNAUTHORIZED -> Stop(StopReason.UNAUTHORIZED, http.retryAfter)
                // A 304 to a write is not a disposition.
                AnswerClass.NOT_MODIFIED, AnswerClass.DOWN ->
                    Stop(StopReason.DOWN, http.retryAfter)
            }
            if (stop != null) return stop
        }
    }

    private fun needsPayload(op: OutboxOp): Boolean =
        op == OutboxOp.QUEUE || op == OutboxOp.SHOW_PREFS || op == OutboxOp.BOOKMARK

    /** Listening sync is off on the server: drops the local listening state,
     *  clears every hold and skips the listening read for a while. */
    private fun turnListeningOff(): Boolean {
        // When nothing is stored, no write is attempted, so switching off with nothing to drop
        // cannot fail on a full disk.
        val anything = store.setting(account, "sync.listening.on") != null ||
            store.pendingEntries(account).any { it.op.isListening }
        val discarded = !anything || store.bookkeep { store.dropListening(account) }
        if (!discarded) return false
        store.lock.withLock {
            // holdBack is only called for listening operations, so clearing every hold clears only
            // listening holds.
            heldUntilMs.clear()
            heldFailures.clear()
            listeningSkipUntilMs = clock.monotonicMs() + LISTENING_RECHECK_MS
        }
        return true
    }

    /** Holds back one listening operation with its own backoff curve. */
    private fun holdBack(op: OutboxOp, retryAfter: String?) = store.lock.withLock {
        // The count is capped at 6, so the curve stops growing after six failures in a row of one
        // operation.
        val n = minOf((heldFailures[op] ?: 0) + 1, 6)
        heldFailures[op] = n
        heldUntilMs[op] = clock.monotonicMs() +
            Backoff.delayMs(n, Backoff.parseRetryAfter(retryAfter), random)
    }

    /** One network exchange, never under the store lock; any exception
     *  counts as unreachable. */
    private fun exchange(request: SyncRequest): SyncAnswer {
        // A network call made under the lock would block every store user for its duration, so it
        // fails fast with IllegalStateException.
        check(!store.lock.isHeldByCurrentThread) { "the store lock is held across a network call" }
        return try {
            transport.exchange(request)
        } catch (_: Exception) {
            SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        }
    }

    /** Acknowledges a sent entry. A position answer that was not applied is
     *  stored as a conflict in the same transaction; one that does not
     *  decode stops the flush and keeps the entry. */
    private fun acknowledge(
        entry: OutboxEntry,
        http: SyncAnswer.Http,
        progress: Progress,
        payload: ListeningPayload?,
    ): Stop? {
        val q = store.db.outboxQueries
        val committed = when (entry.op) {
            OutboxOp.POSITION_EPISODE, OutboxOp.POSITION_BOOK -> {
                val answer = try {
                    decoder.positionAnswer(http.body)
                } catch (_: Exception) {
                    null
                }
                // An answer that was not applied and has no server position cannot be recorded as
                // a conflict, so the entry stays pending and the flush stops.
                if (answer == null || (!answer.applied && answer.positionSeconds == null)) {
                    return Stop(StopReason.DOWN, http.retryAfter)
                }
                val kind = if (entry.op == OutboxOp.POSITION_EPISODE) {
                    RecordKind.EPISODE
                } else {
                    RecordKind.BOOK
                }
                store.bookkeep {
                    val lq = store.db.libraryQueries
                    if (answer.applied) {
                        lq.setServerChangedAt(
                            answer.changedAtMs, account.value, kind.name, entry.itemKey,
                        )
                        lq.deleteConflict(account.value, kind.name, entry.itemKey)
                    } else {
                        lq.putConflict(
                            account.value, kind.name, entry.itemKey,
                            checkNotNull(answer.positionSeconds) * 1000L, answer.changedAtMs,
                            server_chapter_id = null, server_chapter_number = null,
                            server_completed = 0,
                        )
                    }
                    // The acknowledgement shares the transaction with the conflict or timestamp
                    // write, so neither is stored without the other.
                    q.ackIfUnchanged(entry.seq, entry.generation)
                }
            }
            OutboxOp.QUEUE -> store.bookkeep {
                q.ackIfUnchanged(entry.seq, entry.generation)
                // The flushed content becomes the accepted queue.
                (payload as? ListeningPayload.Queue)?.let {
                    store.setQueueKeys(account, it.keysHash)
                }
            }
            else -> store.bookkeep { q.ackIfUnchanged(entry.seq, entry.generation) }
        }
        if (!committed) return Stop(StopReason.DISK_FULL, null)
        // A success clears the operation's hold.
        if (entry.op.isListening) store.lock.withLock {
            heldUntilMs.remove(entry.op)
            heldFailures.remove(entry.op)
        }
        progress.sent += 1
        // Each acknowledged entry resets the backoff, so a stop later in the same run starts again
        // from the first backoff step.
        succeeded()
        return null
    }

    /** A permanent rejection: acknowledges the entry and drops the cached
     *  ETag of its kind, so the next read is unconditional. */
    private fun reject(entry: OutboxEntry, http: SyncAnswer.Http, progress: Progress): Stop? {
        val committed = store.bookkeep {
            store.db.outboxQueries.ackIfUnchanged(entry.seq, entry.generation)
            when {
                // Dropping the membership ETag makes the next read unconditional; with the entry
                // gone, the merge no longer skips that key.
                isToggle(entry.op) -> store.db.settingQueries
                    .deleteSetting(account.value, ETAG_KEY)
                entry.op.isListening -> store.db.settingQueries
                    .deleteSetting(account.value, "sync.listening.etag")
            }
        }
        if (!committed) return Stop(StopReason.DISK_FULL, null)
        progress.rejected.add(RejectedEntry(entry.op, entry.itemKey, http.status))
        succeeded()
        return null
    }

    /** The whole-collection favourites read and its merge. */
    private fun readMembership(progress: Progress): Stop? {
        val etag = store.setting(account, ETAG_KEY)
        val request = OutboxRequests.snapshot(account, etag)
        val http = exchange(request) as? SyncAnswer.Http
            ?: return Stop(StopReason.DOWN, null)
        // Reads switched off are checked before any other handling.
        if (isReadsOff(request, http)) {
            progress.readsOff = true
            return null
        }
        when (classifyAnswer(http, "GET")) {
            AnswerClass.OK -> {
                // A body that does not decode is treated as a server failure.
                val snapshot = try {
                    decoder.membership(http.body)
                } catch (_: Exception) {
                    null
                } ?: return Stop(StopReason.DOWN, http.retryAfter)
                var changed = false
                val committed = store.bookkeep {
                    changed = mergeMembership(snapshot)
                    store.db.settingQueries.putSetting(
                        account.value, MERGED_KEY, clock.wallMs().toString(),
                    )
                    // The ETag is kept only while no toggle is pending;
                    // otherwise the next read is unconditional.
                    val toggleQueued = store.pendingEntries(account).any { isToggle(it.op) }
                    if (http.etag != null && !toggleQueued) {
                        store.db.settingQueries.putSetting(account.value, ETAG_KEY, http.etag)
                    } else {
                        store.db.settingQueries.deleteSetting(account.value, ETAG_KEY)
                    }
                }
                if (!committed) return Stop(StopReason.DISK_FULL, null)
                progress.membershipChanged = changed
                succeeded()
            }
            // A rejected membership read is treated like a server failure and backs off.
            AnswerClass.PERMANENT, AnswerClass.DOWN ->
                return Stop(StopReason.DOWN, http.retryAfter)
            AnswerClass.UNAUTHORIZED -> return Stop(StopReason.UNAUTHORIZED, http.retryAfter)
            AnswerClass.NOT_MODIFIED -> {
                // Records a merge time when none has been recorded yet.
                if (store.setting(account, MERGED_KEY) == null) {
                    val now = clock.wallMs().toString()
                    store.bookkeep { store.db.settingQueries.putSetting(account.value, MERGED_KEY, now) }
                }
            }
        }
        return null
    }

    /** The listening-state read, skipped while [listeningSkipUntilMs] lies
     *  ahead. */
    private fun readListening(progress: Progress): Stop? {
        if (store.lock.withLock { clock.monotonicMs() < listeningSkipUntilMs }) return null
        // When listening sync is not on locally, no ETag is sent, so the read is unconditional.
        val on = store.setting(account, "sync.listening.on") != null
        val request = OutboxRequests.listening(
            account = account,
            etag = if (on) store.setting(account, "sync.listening.etag") else null,
        )
        val http = exchange(request) as? SyncAnswer.Http
            ?: return Stop(StopReason.DOWN, null)
        // Checked before the generic classification: a JSON 404 carrying
        // the switch-off code.
        if (http.status == 404 && isJson(http.contentType) &&
            errorCodeOf(http.body) == "LISTENING_SYNC_OFF"
        ) {
            return if (turnListeningOff()) null
            else Stop(StopReason.DISK_FULL, null)
        }
        when (classifyAnswer(http, "GET")) {
            AnswerClass.OK -> {
                // A body that does not decode only delays the next listening
                // read.
                val state = try {
                    decoder.listening(http.body)
                } catch (_: Exception) {
                    null
                } ?: return listeningLater()
                var parts = emptySet<ListeningPart>()
                val now = clock.wallMs()
                val committed = store.bookkeep {
                    parts = store.applyListening(
                        account, resolveListening(state, now), seeding = !on, now = now,
                    )
                    // The ETag is kept only while no listening entry is
                    // pending; otherwise the next read is unconditional.
                    val queued = store.pendingEntries(account).any { it.op.isListening }
                    if (http.etag != null && !queued) {
                        store.db.settingQueries.putSetting(
                            account.value, "sync.listening.etag", http.etag,
                        )
                    } else {
                        store.db.settingQueries.deleteSetting(account.value, "sync.listening.etag")
                    }
                }
                if (!committed) return Stop(StopReason.DISK_FULL, null)
                progress.listening.addAll(parts)
                succeeded()
            }
            // Failures only delay the next listening read.
            AnswerClass.PERMANENT, AnswerClass.DOWN -> return listeningLater()
            AnswerClass.UNAUTHORIZED -> return Stop(StopReason.UNAUTHORIZED, http.retryAfter)
            AnswerClass.NOT_MODIFIED -> {}
        }
        return null
    }

    private fun listeningLater(): Stop? {
        store.lock.withLock {
            listeningSkipUntilMs = clock.monotonicMs() + LISTENING_RETRY_MS
        }
        return null
    }

    /** Apply the server membership, skipping any key with a queued entry.
     *  Returns whether the local content changed. */
    private fun mergeMembership(snapshot: MembershipSnapshot): Boolean {
        val lq = store.db.libraryQueries
        val oq = store.db.outboxQueries
        val now = clock.wallMs()
        var changed = false
        for ((target, op, server) in listOf(
            Triple(LibraryList.FAVOURITE_STATION to RecordKind.STATION, OutboxOp.FAVOURITE_STATION, snapshot.favouriteStations),
            Triple(LibraryList.FAVOURITE_BOOK to RecordKind.BOOK, OutboxOp.FAVOURITE_BOOK, snapshot.favouriteBooks),
            Triple(LibraryList.SUBSCRIPTION to RecordKind.SHOW, OutboxOp.SUBSCRIPTION, snapshot.subscriptions),
        )) {
            val (list, kind) = target
            val local = lq.selectItems(account.value, list.name).executeAsList()
                .filter { it.kind == kind.name }
                .associate { it.record_id to it.slug }
            for ((id, slug) in server) {
                // An existing row is never replaced; only a missing slug is filled in.
                if (local.containsKey(id)) {
                    // Fill in a slug the local row does not have yet.
                    if (slug != null && local[id] == null) {
                        lq.setSlug(slug, account.value, list.name, kind.name, id)
                        changed = true
                    }
                    continue
                }
                // A key with a queued toggle is neither added nor removed. The pending toggle
                // decides it.
                if (oq.selectByKey(account.value, op.name, id).executeAsOneOrNull() != null) continue
                lq.putMember(account.value, list.name, kind.name, id, added_at_ms = now, slug = slug)
                changed = true
            }
            // Local keys the server does not list are removed, except those with a queued toggle.
            for (id in local.keys - server.keys) {
                if (oq.selectByKey(account.value, op.name, id).executeAsOneOrNull() != null) continue
                lq.deleteItem(account.value, list.name, kind.name, id)
                changed = true
            }
        }
        return changed
    }

    private fun isToggle(op: OutboxOp): Boolean =
        op == OutboxOp.FAVOURITE_STATION || op == OutboxOp.FAVOURITE_BOOK || op == OutboxOp.SUBSCRIPTION

    /** The server history read, merged into the recents. */
    private fun readHistory(progress: Progress): Stop? {
        if (progress.readsOff) return null
        val etag = store.setting(account, HISTORY_ETAG_KEY)
        val request = OutboxRequests.history(account, etag)
        val http = exchange(request) as? SyncAnswer.Http
            ?: return Stop(StopReason.DOWN, null)
        // No history on the server is not an error.
        if (isHistoryAbsent(request, http)) return null
        when (classifyAnswer(http, "GET")) {
            AnswerClass.OK -> {
                val feed = try {
                    decoder.history(http.body)
                } catch (_: Exception) {
                    null
                } ?: return Stop(StopReason.DOWN, http.retryAfter)
                var merged = 0
                val now = clock.wallMs()
                // The merge, the trim and the ETag in one transaction.
                val committed = store.bookkeep {
                    for (item in feed.items) {
                        // Items without a playable form are skipped.
                        val (kind, playable) = historyPlayable(item, now) ?: continue
                        if (store.mergeServerRecent(
                                account, kind, item.id, item.playedAtMs, playable,
                            )
                        ) merged++
                    }
                    // Recents are trimmed after the merge, in the same transaction as the new
                    // ETag.
                    store.trimRecents(account)
                    // An answer without an ETag drops the old one.
                    if (http.etag != null) {
                        store.db.settingQueries.putSetting(account.value, HISTORY_ETAG_KEY, http.etag)
                    } else {
                        store.db.settingQueries.deleteSetting(account.value, HISTORY_ETAG_KEY)
                    }
                }
                if (!committed) return Stop(StopReason.DISK_FULL, null)
                progress.historyMerged = merged
                succeeded()
            }
            // A rejected read drops the ETag so the next read is
            // unconditional; it does not stop the run.
            AnswerClass.PERMANENT -> {
                store.bookkeep { store.db.settingQueries.deleteSetting(account.value, HISTORY_ETAG_KEY) }
            }
            AnswerClass.UNAUTHORIZED -> return Stop(StopReason.UNAUTHORIZED, http.retryAfter)
            AnswerClass.NOT_MODIFIED -> {}
            AnswerClass.DOWN -> return Stop(StopReason.DOWN, http.retryAfter)
        }
        return null
    }

    /** Pages through the server positions, at most [MAX_PAGES] pages per
     *  run. */
    private fun readPositions(progress: Progress): Stop? {
        // The cursor is read again from the settings on each page, because each page commits its
        // own cursor. If all 20 pages report more, the rest is left for the next run.
        repeat(MAX_PAGES) {
            val cursor = store.setting(account, CURSOR_KEY)
            val request = OutboxRequests.positions(account, cursor)
            val http = exchange(request) as? SyncAnswer.Http
                ?: return Stop(StopReason.DOWN, null)
            if (isReadsOff(request, http)) {
                progress.readsOff = true
                return null
            }
            when (classifyAnswer(http, "GET")) {
                AnswerClass.OK -> {
                    val page = try {
                        decoder.positions(http.body)
                    } catch (_: Exception) {
                        null
                    } ?: return Stop(StopReason.DOWN, http.retryAfter)
                    var merged = 0
                    // One transaction per page: its merges and its cursor.
                    val committed = store.bookkeep {
                        merged = page.positions.count { p -> mergePosition(p) }
                        // The cursor is stored in the same transaction as the page's merges, so a
                        // failed commit does not advance past unmerged positions.
                        store.db.settingQueries.putSetting(account.value, CURSOR_KEY, page.cursor)
                    }
                    if (!committed) return Stop(StopReason.DISK_FULL, null)
                    progress.positionsMerged += merged
                    succeeded()
                    if (!page.hasMore) return null
                }
                // A rejected cursor is dropped.
                AnswerClass.PERMANENT -> {
                    // The cursor is dropped, then the run stops as DOWN; after the backoff, paging
                    // starts again without a cursor.
                    if (!store.bookkeep { store.db.settingQueries.deleteSetting(account.value, CURSOR_KEY) }) {
                        return Stop(StopReason.DISK_FULL, null)
                    }
                    return Stop(StopReason.DOWN, http.retryAfter)
                }
                AnswerClass.UNAUTHORIZED -> return Stop(StopReason.UNAUTHORIZED, http.retryAfter)
                // A 304 ends the paging without a stop.
                AnswerClass.NOT_MODIFIED -> return null
                AnswerClass.DOWN -> return Stop(StopReason.DOWN, http.retryAfter)
            }
        }
        return null
    }

    /** Merges one server position: the newer change wins, and an existing
     *  conflict row is updated instead. Returns whether the local position
     *  changed. */
    private fun mergePosition(p: ServerPosition): Boolean {
        val kind = when (p.kind) {
            "EPISODE" -> RecordKind.EPISODE
            "BOOK" -> RecordKind.BOOK
            else -> return false
        }
        val op = if (kind == RecordKind.EPISODE) OutboxOp.POSITION_EPISODE else OutboxOp.POSITION_BOOK
        // A queued local change for the item is not overwritten.
        if (store.db.outboxQueries.selectByKey(account.value, op.name, p.id).executeAsOneOrNull() != null) {
            return false
        }
        val lq = store.db.libraryQueries
        val serverMs = p.positionSeconds * 1000L
        val conflict = lq.selectConflict(account.value, kind.name, p.id).executeAsOneOrNull()
        if (conflict != null) {
            // Only the conflict row is refreshed, and only by a change that is not older; the
            // local position is untouched, so this returns false.
            if (p.changedAtMs >= conflict.server_changed_at_ms) {
                lq.putConflict(
                    account.value, kind.name, p.id, serverMs, p.changedAtMs,
                    server_chapter_id = p.chapterId,
                    server_chapter_number = p.chapterNumber,
                    server_completed = if (p.completed) 1L else 0L,
                )
            }
            return false
        }
        val local = lq.selectPosition(account.value, kind.name, p.id).executeAsOneOrNull()
        val completed = if (p.completed) 1L else 0L
        return if (local == null) {
            lq.putPosition(
                account.value, kind.name, p.id, p.parentId,
                p.chapterId, p.chapterNumber, serverMs, duration_ms = null,
                completed = completed, changed_at_ms = p.changedAtMs, server_changed_at_ms = p.changedAtMs,
            )
            true
        } else if (local.server_changed_at_ms != null && p.changedAtMs <= local.server_changed_at_ms) {
            false
        } else {
            lq.mergeServerPosition(
                serverMs, completed, p.changedAtMs,
                p.chapterId, p.chapterNumber,
                account.value, kind.name, p.id,
            )
            true
        }
    }

    private fun succeeded() = store.lock.withLock {
        failures = 0
        deadlineMs = 0
        retryAfterUntilMs = 0
    }

    private fun stopped(stop: Stop, progress: Progress): FlushOutcome.Stopped {
        val delay = store.lock.withLock {
            // The cap keeps the counter bounded however long the failures last.
            failures = minOf(failures + 1, MAX_FAILURES)
            val seconds = Backoff.parseRetryAfter(stop.retryAfter)
            val delay = Backoff.delayMs(failures, retryAfterSeconds = seconds, random)
            val now = clock.monotonicMs()
            deadlineMs = now + delay
            // Retry-After also sets a floor, capped at an hour, for a retry
            // pulled forward by a network change.
            retryAfterUntilMs = seconds?.let { now + minOf(it, Backoff.RETRY_AFTER_CAP_SECONDS) * 1000L } ?: 0L
            delay
        }
        return FlushOutcome.Stopped(stop.reason, delay, progress.sent, progress.rejected.toList())
    }

    companion object {
        const val ETAG_KEY = "sync.membershipEtag"
        const val HISTORY_ETAG_KEY = "sync.historyEtag"
        const val MERGED_KEY = "sync.membershipMergedAtMs"
        const val CURSOR_KEY = "sync.positionsCursor"
        const val MAX_FAILURES = 1000

        /** The most position pages read in one run. */
        const val MAX_PAGES = 20

        /** How long the listening read is skipped after the server switched
         *  listening sync off. */
        const val LISTENING_RECHECK_MS = 6 * 60 * 60 * 1000L

        /** How long the listening read is skipped after a failed read. */
        const val LISTENING_RETRY_MS = 5 * 60 * 1000L
    }
}
