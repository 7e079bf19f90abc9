package com.talsatix.shared.store

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.download.AutoUsageRow
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.feed.ParsedFeed
import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.FollowedFeed
import com.talsatix.shared.library.SavedChange
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.StationTally
import com.talsatix.shared.library.TALLY_KEEP
import com.talsatix.shared.library.TALLY_PRUNE_MS
import com.talsatix.shared.library.bump
import com.talsatix.shared.library.decayed
import com.talsatix.shared.library.decodeBookmarks
import com.talsatix.shared.library.decodeSaved
import com.talsatix.shared.library.encodeBookmarks
import com.talsatix.shared.library.encodeSaved
import com.talsatix.shared.library.recentKeyOf
import com.talsatix.shared.nearby.PLACES_KEEP
import com.talsatix.shared.nearby.PLACES_PRUNE_MS
import com.talsatix.shared.nearby.PlaceVisit
import com.talsatix.shared.player.MAX_QUEUE
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.sources.FeedMeta
import com.talsatix.shared.sources.FeedSchedule
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.sources.rbUuidOf
import com.talsatix.shared.sources.sourceLocalId
import com.talsatix.shared.store.db.Download
import com.talsatix.shared.store.db.LibraryQueries
import com.talsatix.shared.store.db.Outbox
import com.talsatix.shared.store.db.Position_conflict
import com.talsatix.shared.store.db.Rb_station
import com.talsatix.shared.store.db.Source_episode
import com.talsatix.shared.store.db.Source_feed
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.ListeningPart
import com.talsatix.shared.sync.ListeningPayload
import com.talsatix.shared.sync.LocalListening
import com.talsatix.shared.sync.OutboxEntry
import com.talsatix.shared.sync.OutboxOp
import com.talsatix.shared.sync.PendingListening
import com.talsatix.shared.sync.QueueSlot
import com.talsatix.shared.sync.ServerListening
import com.talsatix.shared.sync.episodeIdOfMedia
import com.talsatix.shared.sync.key
import com.talsatix.shared.sync.mergeParts
import com.talsatix.shared.sync.queueKeysHash
import com.talsatix.shared.sync.seedListening
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.random.Random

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

/**
 * The local store: the single owner of the durable on-device writes, scoped per account.
 *
 * SQLDelight-backed local store.
 *
 * Reads and writes run under [lock].
 */
class LocalStore(
    driver: SqlDriver,
    private val clock: StoreClock,
    private val probe: DiskFullProbe,
    private val random: Random,
    private val limits: StoreLimits = StoreLimits(),
    internal val lock: StoreLock = newStoreLock(),
    private val listener: StoreListener = StoreListener { },
) : AccountData {
    internal val db = TalsaTixDatabase(driver)

    internal var flushing = false

    /** A held position write, kept as the inputs to compute its body from when it commits. */
    private class HeldPosition(val account: AccountId, val input: PositionInput, val stampMs: Long)

    // Position writes held back, one per (account, kind, id): a newer one replaces the older.
    /**
     * Insertion-ordered; deleteAccount removes the entries of the deleted account.
     */
    private val positionHolds = linkedMapOf<HoldKey, HeldPosition>()

    /* Listens held in memory until they are written; only the newest 64 are kept. */
    private val listenHolds = ArrayList<HeldListen>()

    private var draining = false

    /**
     * Called after a committed position write that completes an episode, with the account and
     * the episode's playable id. Anything it throws is swallowed.
     */
    // Volatile, so a handler set on one thread is seen by the others.
    @Volatile
    var onEpisodeCompleted: ((AccountId, String) -> Unit)? = null

    fun setFavouriteStation(
        account: AccountId,
        stationId: String,
        on: Boolean,
        slug: String? = null,
        record: SeenRecord? = null,
    ): WriteResult =
        toggle(account, LibraryList.FAVOURITE_STATION, RecordKind.STATION, OutboxOp.FAVOURITE_STATION, stationId, on, slug, record)

    fun setFavouriteBook(
        account: AccountId,
        bookId: String,
        on: Boolean,
        slug: String? = null,
        record: SeenRecord? = null,
    ): WriteResult =
        toggle(account, LibraryList.FAVOURITE_BOOK, RecordKind.BOOK, OutboxOp.FAVOURITE_BOOK, bookId, on, slug, record)

    fun setSubscription(
        account: AccountId,
        podcastId: String,
        on: Boolean,
        slug: String? = null,
        record: SeenRecord? = null,
    ): WriteResult =
        toggle(account, LibraryList.SUBSCRIPTION, RecordKind.SHOW, OutboxOp.SUBSCRIPTION, podcastId, on, slug, record)

    /**
     * Replaces the stored queue with the first 500 entries. When listening sync is on and the
     * order changed, a QUEUE op is sent unless the new order matches the acknowledged
     * `sync.listening.queueKeys` setting.
     */
    fun setQueue(account: AccountId, entries: List<QueueEntry>): WriteResult {
        val now = clock.wallMs()
        // Entries past the first 500 are dropped without notice, so callers can't tell the stored
        // queue was cut short.
        val kept = entries.take(MAX_QUEUE)
        return lock.withLock {
            val shared = listeningOn(account)
            val queueKeys = queueKeysHash(kept.map { it.key() })
            // Both hashes are built only from entries with a descriptor, because queue() skips
            // rows that lack one.
            val ordinaryChange = shared && queueKeys != queueKeysHash(queue(account).map { it.key() })
            // A change back to the acknowledged order is still an ordinary change, but it does not
            // count as a replay change.
            val replayChange = ordinaryChange &&
                queueKeys != db.settingQueries.selectSetting(account.value, "sync.listening.queueKeys").executeAsOneOrNull()
            libraryWrite(replayChange) {
                replaceQueueRows(account, kept, now)
                if (ordinaryChange) {
                    if (replayChange) {
                        upsertListeningOp(account, OutboxOp.QUEUE, QUEUE_ITEM_KEY, null, null, now)
                    } else {
                        // The order is back to the acknowledged one: drop a queue op not yet attempted.
                        val pending = db.outboxQueries.selectByKey(account.value, "QUEUE", QUEUE_ITEM_KEY).executeAsOneOrNull()
                        // An op that has already been attempted stays in the outbox, even if the
                        // order now matches again.
                        if (pending != null && pending.attempted == 0L) db.outboxQueries.deleteBySeq(pending.seq)
                    }
                }
            }
        }
    }

    private fun replaceQueueRows(account: AccountId, entries: List<QueueEntry>, now: Long) {
        val q = db.libraryQueries
        q.deleteList(account.value, "QUEUE")
        entries.forEachIndexed { i, e ->
            q.putQueueItem(account.value, e.kind.name, e.id, now + i, e.descriptor)
        }
    }

    fun queue(account: AccountId): List<QueueEntry> = lock.withLock {
        // Rows without a descriptor are left out, so the list can be shorter than the stored rows.
        db.libraryQueries.selectQueue(account.value).executeAsList().mapNotNull { r ->
            val d = r.descriptor ?: return@mapNotNull null
            QueueEntry(RecordKind.valueOf(r.kind), r.record_id, d)
        }
    }

    fun addRecent(
        account: AccountId,
        kind: RecordKind,
        id: String,
        descriptor: String? = null,
    ): WriteResult {
        val now = clock.wallMs()
        return libraryWrite { recentBody(account, kind, id, descriptor, now) }
    }

    /**
     * Records an opened item as a recent and, for a signed-in account, starts a listen: a station
     * listen for radio items, an rb listen for local rb ids.
     */
    fun recordPlay(
        account: AccountId,
        item: PlayableItem,
        startedAtMs: Long,
        listenId: String? = null,
    ): WriteResult {
        // Items with no recent key are dropped before anything is written.
        val (kind, id) = recentKeyOf(item) ?: return WriteResult.DROPPED
        val descriptor = encodePlayable(item)
        val now = clock.wallMs()
        val rbLocal = item.kind == PlayableKind.RADIO && isRbLocalId(id)
        val shared = account != AccountId.DEVICE
        val listenOp = shared && item.kind == PlayableKind.RADIO && !rbLocal
        // listenOp and rbListen never both hold: one needs a non-rb radio id and the other an rb
        // id. The device account gets neither.
        val rbListen = shared && rbLocal
        // The same client id goes to the held listen and to the written listen.
        val idempotencyKey = if (listenOp || rbListen) listenId ?: newClientId() else ""
        return playback(
            notify = true,
            onCommit = {},
            onHold = {
                if (listenOp) {
                    // The oldest held listen is evicted first, so at most 64 are kept.
                    holdListen(account, id, idempotencyKey, startedAtMs, 0L, now)
                }
            },
        ) {
            recentBody(account, kind, id, descriptor, now)
            if (listenOp) listenBody(account, id, idempotencyKey, startedAtMs, 0L, now)
            if (rbListen) rbListenBody(account, id, idempotencyKey, startedAtMs, 0L, now)
        }
    }

    fun recents(account: AccountId): List<RecentEntry> = lock.withLock {
        db.libraryQueries.selectRecents(account.value).executeAsList()
            .map { RecentEntry(RecordKind.valueOf(it.kind), it.record_id, it.added_at_ms, it.descriptor) }
    }

    /** Deletes a recent; for a signed-in account the removal is also stamped in RECENT_REMOVED. */
    fun removeRecent(account: AccountId, kind: RecordKind, id: String): WriteResult = libraryWrite {
        db.libraryQueries.deleteItem(account.value, "RECENT", kind.name, id)
        // Removing a station's recent also drops its listen tally.
        if (kind == RecordKind.STATION) db.stationTallyQueries.deleteTally(account.value, id)
        // The device account is only deleted from, never stamped as removed.
        if (account != AccountId.DEVICE) {
            db.libraryQueries.putItem(account.value, "RECENT_REMOVED", kind.name, id, clock.wallMs())
            trimList(account, LibraryList.RECENT_REMOVED, limits.recents)
        }
    }

    // ---- per-account station tallies, used for ranking and never shown.

    /** Counts one listen against a station's tally, then drops tallies older than 90 days and
      * keeps at most 200. Any write failure is reported as [WriteResult.REFUSED_DISK_FULL]
      * rather than thrown. */
    fun tallyListen(
        account: AccountId,
        stationId: String,
        addSeconds: Long,
        countsPlay: Boolean,
        notify: Boolean,
        atMs: Long = clock.wallMs(),
    ): WriteResult = lock.withLock {
        val now = atMs
        val ok = try {
            commitWithRetry(notify) {
                val q = db.stationTallyQueries
                val prev = q.selectTally(account.value, stationId).executeAsOneOrNull()?.let {
                    StationTally(it.station_id, it.plays, it.listen_seconds, it.score, it.score_at_ms, it.last_played_ms)
                }
                // prev is null for a station's first listen.
                val t = bump(prev, stationId, addSeconds, countsPlay, now)
                q.putTally(account.value, stationId, t.plays, t.listenSeconds, t.score, t.scoreAtMs, t.lastPlayedMs)
                // 7776000000 ms is 90 days (90 × 86,400,000), so tallies whose cutoff falls before now
                // minus 90 days are pruned before the trim to 200.
                q.pruneTally(account.value, now - TALLY_PRUNE_MS)
                q.trimTally(account.value, TALLY_KEEP)
            }
        } catch (e: Exception) {
            // Any exception, not only a full disk, is reported as REFUSED_DISK_FULL.
            false
        }
        if (ok) WriteResult.COMMITTED else WriteResult.REFUSED_DISK_FULL
    }

    /** Every tally for an account — for ranking only, never displayed. */
    fun tallies(account: AccountId): List<StationTally> = lock.withLock {
        db.stationTallyQueries.selectTallies(account.value).executeAsList().map {
            StationTally(it.station_id, it.plays, it.listen_seconds, it.score, it.score_at_ms, it.last_played_ms)
        }
    }

    /**
      * Moves the device account's tallies into [target]. Where both hold a tally for a station,
      * plays and seconds are added and the scores summed after decaying both to the later stamp.
      * Returns how many tallies moved; 0 for the device account itself or when the write failed.
      */
    fun adoptTallies(target: AccountId): Int = lock.withLock {
        // The device account has nothing to move into itself.
        if (target == AccountId.DEVICE) return@withLock 0
        var moved = 0
        val ok = try {
            commitWithRetry(true) {
                val q = db.stationTallyQueries
                // Reset inside the block, so if the block runs again it does not add to a count from an
                // earlier run.
                moved = 0
                for (g in q.selectTallies(AccountId.DEVICE.value).executeAsList()) {
                    val mine = q.selectTally(target.value, g.station_id).executeAsOneOrNull()
                    if (mine == null) {
                        q.putTally(target.value, g.station_id, g.plays, g.listen_seconds, g.score, g.score_at_ms, g.last_played_ms)
                    } else {
                        // Both scores are decayed to the later of the two stamps before summing, so they are
                        // compared at the same moment; the merged row carries that stamp.
                        val at = maxOf(mine.score_at_ms, g.score_at_ms)
                        val score = com.talsatix.shared.library.decayed(mine.score, mine.score_at_ms, at) +
                            com.talsatix.shared.library.decayed(g.score, g.score_at_ms, at)
                        q.putTally(
                            target.value, g.station_id,
                            mine.plays + g.plays,
                            mine.listen_seconds + g.listen_seconds,
                            score, at, maxOf(mine.last_played_ms, g.last_played_ms),
                        )
                    }
                    moved++
                }
                // The device account's tallies are deleted in the same write as the merge, so a failed
                // write leaves both accounts as they were.
                q.deleteTallyForAccount(AccountId.DEVICE.value)
                // The merge can leave the target with more than 200 tallies, so it is trimmed afterwards.
                q.trimTally(target.value, TALLY_KEEP)
            }
        } catch (e: Exception) {
            false
        }
        // moved may already be non-zero when the write fails, so it is returned only on success.
        if (ok) moved else 0
    }

    /** Records one visit to a place point, then drops points older than 90 days and keeps at
      * most 20. Returns how many points are kept, or -1 when the write failed. */
    fun recordVisit(point: String, nowMs: Long): Int = lock.withLock {
        val ok = try {
            commitWithRetry(false) {
                val q = db.placeVisitQueries
                val prev = q.selectPlace(point).executeAsOneOrNull()?.let {
                    PlaceVisit(it.point, it.visits, it.first_seen_ms, it.last_seen_ms)
                }
                val v = com.talsatix.shared.nearby.visit(prev, point, nowMs)
                q.putPlace(v.point, v.visits, v.firstSeenMs, v.lastSeenMs)
                // Visits with a cutoff older than now minus 7776000000 ms (90 days) are pruned before the
                // trim to 20.
                q.prunePlaces(nowMs - PLACES_PRUNE_MS)
                q.trimPlaces(PLACES_KEEP)
            }
        } catch (e: Exception) {
            false
        }
        // The count comes from keptPoints over every stored visit, not from the number of rows.
        if (ok) com.talsatix.shared.nearby.keptPoints(places()).size else -1
    }

    /** Every kept place visit. */
    fun places(): List<PlaceVisit> = lock.withLock {
        db.placeVisitQueries.selectPlaces().executeAsList().map {
            PlaceVisit(it.point, it.visits, it.first_seen_ms, it.last_seen_ms)
        }
    }

    /** Forgets every place visit. Returns the rows dropped, or 0 when the write failed. */
    fun forgetPlaces(): Int = lock.withLock {
        var n = 0
        val ok = try {
            commitWithRetry(false) {
                // The rows are counted inside the same write as the delete, so the number matches what was
                // dropped.
                n = db.placeVisitQueries.countPlaces().executeAsOne().toInt()
                db.placeVisitQueries.deletePlaces()
            }
        } catch (e: Exception) {
            false
        }
        if (ok) n else 0
    }

    /** The guest offer that may be shown to [account]: how many device-account Library rows,
      * per list, it does not hold yet. `null` for the device account, once the offer has been
      * answered, before the account's membership merge, or when there is nothing to offer. */
    fun guestOffer(account: AccountId): GuestOffer? = lock.withLock {
        if (account == AccountId.DEVICE) return@withLock null
        // The answer is stored under the device account, keyed by the target account's id.
        if (setting(AccountId.DEVICE, "library.guestOffer.v1.${account.value}") != null) {
            return@withLock null   // already answered for this account
        }
        // Offered only once this account's membership merge has completed.
        if (setting(account, "sync.membershipMergedAtMs") == null) return@withLock null
        val q = db.libraryQueries
        fun count(list: LibraryList) = countMissing(q, account, list)
        val offer = GuestOffer(
            stations = count(LibraryList.FAVOURITE_STATION),
            podcasts = count(LibraryList.SUBSCRIPTION),
            books = count(LibraryList.FAVOURITE_BOOK),
        )
        // Nothing to offer is reported as null rather than as an all-zero offer.
        if (offer.stations + offer.podcasts + offer.books == 0) null else offer
    }

    /**
      * Answers the guest offer for [account]. With [add], copies the device account's missing
      * Library rows (and their seen records) into it; either way marks the offer answered in the
      * same write. Returns the write result and the number of rows copied (0 unless committed).
      */
    fun answerGuestOffer(account: AccountId, add: Boolean): Pair<WriteResult, Int> {
        require(account != AccountId.DEVICE) { "the guest is not offered" }
        val now = clock.wallMs()
        var copied = 0
        val result = libraryWrite {
            // Reset inside the block for the same reason as in adoptTallies: a rerun must not add to an
            // earlier count.
            copied = 0
            val q = db.libraryQueries
            if (add) for ((list, op) in OFFER_LISTS) {
                for (g in q.selectMissing(AccountId.DEVICE.value, list.name, account.value).executeAsList()) {
                    q.putMember(account.value, list.name, g.kind, g.record_id, g.added_at_ms, g.slug)
                    // Carry the guest's seen record along with the member.
                    db.seenQueries.copyRecord(
                        account = account.value,
                        capturedAtMs = now,
                        fromAccount = AccountId.DEVICE.value,
                        kind = g.kind,
                        recordId = g.record_id,
                    )
                    // Local Radio Browser ids get no outbox op.
                    if (!isRbLocalId(g.record_id)) {
                        // Only ids that are not local Radio Browser ids get a toggle.
                        collapseToggle(account, op, g.record_id, true, false, now)
                    }
                    // A station copied as a favourite is also marked wanted.
                    if (list == LibraryList.FAVOURITE_STATION) rbWanted(g.record_id, true, now)
                    copied++
                }
            }
            // Marked in the same write, so a refused write leaves the offer open.
            db.settingQueries.putSetting(
                AccountId.DEVICE.value,
                "library.guestOffer.v1.${account.value}",
                now.toString(),
            )
        }
        // On yes the guest's station tallies go along too.
        if (add && result == WriteResult.COMMITTED) adoptTallies(account)
        // The copied count is reported only when the write committed, and is 0 otherwise.
        return result to (if (result == WriteResult.COMMITTED) copied else 0)
    }

    /**
      * Measures the store. Pure reads (never a write, never a mutation), so it never perturbs
      * the size being measured.
      */
    fun measure(): StoreMeasure = lock.withLock {
        StoreMeasure(
            seen = db.seenQueries.countRecords().executeAsOne(),
            evictable = db.seenQueries.countEvictable().executeAsOne(),
            screens = db.screenResponseQueries.countScreens().executeAsOne(),
            screenBytes = db.screenResponseQueries.sumScreenBytes().executeAsOne(),
            library = db.libraryQueries.countAllMembers().executeAsOne(),
            recents = db.libraryQueries.countAllRecents().executeAsOne(),
        )
    }

    /** One list's rows with their cached title and payload. */
    fun libraryRows(account: AccountId, list: LibraryList): List<LibraryRowEntry> = lock.withLock {
        db.libraryQueries.selectRows(account.value, list.name).executeAsList().map {
            LibraryRowEntry(RecordKind.valueOf(it.kind), it.record_id, it.slug, it.added_at_ms, it.title, it.payload)
        }
    }

    /** Up to [limit] members still missing their cached item, with the slug to fetch it by. */
    fun unfilled(account: AccountId, limit: Long): List<UnfilledRow> = lock.withLock {
        db.libraryQueries.selectUnfilled(account.value, limit).executeAsList().map {
            UnfilledRow(LibraryList.valueOf(it.list), RecordKind.valueOf(it.kind), it.record_id, it.slug!!)
        }
    }

    /**
      * Lists one list's members with their kind, id and add time, without cached titles or payloads.
      */
    fun listItems(account: AccountId, list: LibraryList): List<LibraryEntry> = lock.withLock {
        db.libraryQueries.selectItems(account.value, list.name).executeAsList().map {
            LibraryEntry(
                list = LibraryList.valueOf(it.list),
                kind = RecordKind.valueOf(it.kind),
                id = it.record_id,
                addedAtMs = it.added_at_ms,
            )
        }
    }

    /** Records the playback position of an episode or a book. A committed episode completion
      * is reported to [onEpisodeCompleted]. */
    fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean = true): WriteResult {
        require(input.kind == RecordKind.EPISODE || input.kind == RecordKind.BOOK) {
            "a position is of an episode or a book"
        }
        // The stamp is taken once, so a held write commits later with the time it was first recorded,
        // not the time of the retry.
        val stamp = clock.wallMs()
        val holdKey = HoldKey(account, input.kind, input.id)
        val result = playback(
            notify = notify,
            onCommit = { positionHolds.remove(holdKey) },
            onHold = { positionHolds[holdKey] = HeldPosition(account, input, stamp) },
        ) {
            positionBody(account, input, stamp)
        }
        // Only after the write committed, never on a held or refused one.
        if (result == WriteResult.COMMITTED && input.completed && input.kind == RecordKind.EPISODE) {
            // The id takes the form "<episode wire>:<id>". The callback's exceptions are swallowed so
            // they cannot change the result already committed.
            try { onEpisodeCompleted?.invoke(account, PlayableKind.PODCAST_EPISODE.wire + ":" + input.id) } catch (e: Exception) {}
        }
        return result
    }

    /** Records one station listen. The device account records none. */
    fun recordListen(
        account: AccountId,
        stationId: String,
        startedAtMs: Long,
        listenSeconds: Long,
    ): WriteResult {
        // The device account stores no listens, but the call still reports COMMITTED.
        if (account == AccountId.DEVICE) return WriteResult.COMMITTED
        val stamp = clock.wallMs()
        // The client id is made once, so a held listen and its later write carry the same id.
        val clientId = newClientId()
        return playback(
            notify = true,
            onCommit = {},
            onHold = {
                holdListen(
                    account,
                    stationId,
                    clientId,
                    startedAtMs,
                    listenSeconds,
                    stamp,
                )
            },
        ) {
            listenBody(account, stationId, clientId, startedAtMs, listenSeconds, stamp)
        }
    }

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
        if (isRbLocalId(stationId)) {
            // Local Radio Browser stations go through a library write, not the playback hold.
            return libraryWrite(notify) {
                rbListenBody(account, stationId, listenId, startedAtMs, seconds, now)
            }
        }
        // On commit, any held entry for this listen and account is discarded. Otherwise the listen
        // is added to listenHolds with the clamped seconds.
        return playback(notify,
            onCommit = { listenHolds.removeAll { it.clientId == listenId && it.account == account } },
            onHold = { holdListen(account, stationId, listenId, startedAtMs, seconds, now) },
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
        val disposition = downloadable(item)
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
                    podcastId = it.parent_id,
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


    // ── Downloads ─────────────────────────────────────────────────────────────────

    fun downloadOf(account: AccountId, itemId: String): DownloadRow? = lock.withLock {
        db.downloadQueries.selectDownload(account.value, itemId).executeAsOneOrNull()?.let { downloadRowOf(it) }
    }

    /** Persist a download's state transition. */
    fun markDownload(
        itemId: String,
        state: DownloadState,
        failure: DownloadFailure,
        bytesDone: Long,
        bytesTotal: Long?,
    ): WriteResult {
        val now = clock.wallMs()
        return libraryWrite {
            db.downloadQueries.markDownload(
                state.name, failure.name, bytesDone, bytesTotal, now, itemId,
            )
        }
    }

    /** Replace a download's stored descriptor with a locally-resolved copy, keyed by the item's id. */
    fun updateDownloadItem(item: PlayableItem): WriteResult = libraryWrite {
        db.downloadQueries.updateDescriptor(encodePlayable(item), item.id)
    }

    /** Remove the given download rows; returns how many were removed, or 0 when the commit failed. */
    fun removeDownloads(account: AccountId, itemIds: List<String>): Int = lock.withLock {
        if (itemIds.isEmpty()) return@withLock 0
        var removed = 0
        val committed = commitWithRetry {
            removed = 0
            // The block may run again on retry, so the count restarts each attempt. distinct()
            // stops a repeated id from being counted twice, and ids with no row are skipped so
            // only real deletions count.
            for (id in itemIds.distinct()) {
                if (db.downloadQueries.selectDownload(account.value, id).executeAsOneOrNull() == null) continue
                db.downloadQueries.deleteDownload(account.value, id)
                removed++
            }
        }
        // A failed commit reports 0 even if an attempt had counted deletions before failing.
        if (committed) removed else 0
    }

    /** The owned rows' descriptors, de-duped by item id (the first row per id wins). */
    fun ownedDownloads(): Map<String, PlayableItem> = lock.withLock {
        val out = LinkedHashMap<String, PlayableItem>()
        for (r in db.downloadQueries.ownedItems().executeAsList()) {
            val item = decodePlayable(r.descriptor) ?: continue
            // getOrPut keeps the first descriptor seen for an id and ignores later rows.
            // Undecodable rows are skipped before this point.
            out.getOrPut(r.item_id) { item }
        }
        out
    }

    /** How many downloads have not finished yet. */
    fun unfinishedDownloads(): Long = lock.withLock {
        db.downloadQueries.countUnfinished().executeAsOne()
    }

    /** Maps a stored row to a [DownloadRow]; unknown enum names fall back to a default, an
     *  undecodable descriptor yields null. */
    private fun downloadRowOf(r: Download): DownloadRow? {
        // A row whose descriptor cannot be decoded maps to null, the same as a missing row.
        val item = decodePlayable(r.descriptor) ?: return null
        return DownloadRow(
            AccountId(r.account_id),
            item,
            r.parent_id,
            r.chapter_number,
            DownloadState.entries.firstOrNull { it.name == r.state } ?: DownloadState.FAILED,
            DownloadFailure.entries.firstOrNull { it.name == r.failure } ?: DownloadFailure.OTHER,
            r.bytes_done,
            r.bytes_total,
            r.added_at_ms,
            DownloadOrigin.entries.firstOrNull { it.name == r.origin } ?: DownloadOrigin.MANUAL,
        )
    }

    // ── Settings snapshot ─────────────────────────────────────────────────────────

    fun setting(account: AccountId, key: String): String? = lock.withLock {
        db.settingQueries.selectSetting(account.value, key).executeAsOneOrNull()
    }

    /** Overwrite one setting row; [notify] is passed on to the library write. */
    fun putSetting(account: AccountId, key: String, value: String, notify: Boolean = true): WriteResult =
        libraryWrite(notify) { db.settingQueries.putSetting(account.value, key, value) }

    // ── Seen catalog (clear-only) ─────────────────────────────────────────────────

    fun putSeen(account: AccountId, records: List<SeenRecord>): WriteResult {
        // An empty batch commits without taking the lock or trimming.
        if (records.isEmpty()) return WriteResult.COMMITTED
        // The time is read once, so every record in the batch gets the same last-seen stamp.
        val now = clock.wallMs()
        return lock.withLock {
            if (!commitWithRetry {
                    records.forEach { r ->
                        db.seenQueries.putRecord(
                            account.value, r.kind.name, r.id, r.parentId, r.title, r.originUrl, r.payload, now,
                        )
                    }
                }
            ) return@withLock WriteResult.DROPPED
            // The seen limit is enforced only when the batch committed; a dropped batch leaves the
            // catalog as it was.
            enforceSeenLimit()
            drainHolds()
            WriteResult.COMMITTED
        }
    }

    /** Stamp one record's last-seen time. Best-effort: a failed touch is ignored. */
    fun touchRecord(account: AccountId, kind: RecordKind, id: String) {
        val now = clock.wallMs()
        // Any exception from the touch is discarded; callers never see a failure.
        lock.withLock { try { db.seenQueries.touchRecord(now, account.value, kind.name, id) } catch (_: Exception) {} }
    }

    fun readRecord(account: AccountId, kind: RecordKind, id: String): StoredRecord? = lock.withLock {
        db.seenQueries.selectRecord(account.value, kind.name, id).executeAsOneOrNull()?.let {
            StoredRecord(
                SeenRecord(
                    kind = RecordKind.valueOf(it.kind), id = it.record_id, parentId = it.parent_id,
                    title = it.title, originUrl = it.origin_url, payload = it.payload,
                ),
                it.last_seen_ms,
            )
        }
    }

    // ── Screen render cache ───────────────────────────────────────────────────────

    /** Store a screen response keyed by `(account, screen, locale)`. A body larger than
     *  [StoreLimits.screenBytes] is dropped. */
    fun putScreen(account: AccountId, screen: String, locale: String, etag: String?, body: String): WriteResult {
        // The limit is measured in UTF-8 bytes, not characters, so "é" counts as 2. Oversized
        // bodies are rejected before the lock is taken.
        val size = body.encodeToByteArray().size.toLong()
        if (size > limits.screenBytes) return WriteResult.DROPPED
        val now = clock.wallMs()
        return lock.withLock {
            if (!commitWithRetry {
                    // A new row gets the same time for both timestamps.
                    db.screenResponseQueries.putScreen(account.value, screen, locale, etag, body, size, now, now)
                }
            ) return@withLock WriteResult.DROPPED
            // Trimming runs only after a successful commit, and drainHolds follows it in the same
            // locked section.
            enforceScreenLimit()
            drainHolds()
            WriteResult.COMMITTED
        }
    }

    /** A cached screen for this account and locale, the body verbatim — or null on a miss. Stamps the
     *  recency on a hit; a stamp that fails still serves. */
    fun readScreen(account: AccountId, screen: String, locale: String): StoredScreen? {
        val now = clock.wallMs()
        return lock.withLock {
            val row = db.screenResponseQueries.selectScreen(account.value, screen, locale).executeAsOneOrNull()
                ?: return@withLock null
            // A failed recency stamp is swallowed so the cached body is still returned.
            try { db.screenResponseQueries.touchScreen(now, account.value, screen, locale) } catch (_: Exception) {}
            StoredScreen(row.etag, row.body, row.stored_at_ms)
        }
    }

    // ── Source feeds ──────────────────────────────────────────────────────────────

    fun sourceFeeds(account: AccountId): List<Source_feed> = lock.withLock {
        db.sourceQueries.selectSourceFeeds(account.value).executeAsList()
    }

    fun sourceFeed(account: AccountId, showId: String): Source_feed? = lock.withLock {
        db.sourceQueries.selectSourceFeed(account.value, showId).executeAsOneOrNull()
    }

    fun sourceFeedBySlug(account: AccountId, slug: String): Source_feed? = lock.withLock {
        db.sourceQueries.selectSourceFeedBySlug(account.value, slug).executeAsOneOrNull()
    }

    /** Make the stored source feeds match [feeds]: rows no longer followed are deleted, new feeds are
     *  inserted as due at [nowMs], a changed feed URL resets the fetch validators, and a changed slug or
     *  title keeps the rest of the row. */
    fun replaceSourceFeeds(account: AccountId, feeds: List<FollowedFeed>, nowMs: Long): Boolean = lock.withLock {
        commitWithRetry(false) {
            val q = db.sourceQueries
            val existing = q.selectSourceFeeds(account.value).executeAsList().associateBy { it.show_id }
            val keep = feeds.map { it.id }.toSet()
            for (row in existing.values) {
                if (row.show_id !in keep) q.deleteSourceFeed(account.value, row.show_id)
            }
            for (f in feeds) {
                val old = existing[f.id]
                if (old == null) {
                    // The null columns hold no validators or fetch history yet. The feed is due at
                    // nowMs with a fail count of 0.
                    q.putSourceFeed(
                        account.value, f.id, f.slug, f.title, f.feedUrl, null, null, null,
                        null, null, null, null, nowMs, 0L, null,
                    )
                    continue
                }
                // A new URL drops the etag, last-modified and body hash so the old URL's
                // validators are not reused. The feed becomes due at nowMs with no failures and no
                // outcome. Image, size and fetch times carry over.
                if (old.feed_url != f.feedUrl) {
                    q.putSourceFeed(
                        account.value, f.id, f.slug, f.title, f.feedUrl, old.image_url,
                        null, null, null, old.body_bytes, old.fetched_at_ms, old.last_ok_at_ms,
                        nowMs, 0L, null,
                    )
                    continue
                }
                // Rows whose slug and title are unchanged are not rewritten.
                if (old.show_slug == f.slug && old.show_title == f.title) continue
                // Only the slug and title change; the URL, validators and schedule are copied from
                // the old row.
                q.putSourceFeed(
                    account.value, f.id, f.slug, f.title, old.feed_url, old.image_url,
                    old.etag, old.last_modified, old.body_sha256, old.body_bytes,
                    old.fetched_at_ms, old.last_ok_at_ms, old.next_due_at_ms, old.fail_count,
                    old.last_outcome,
                )
            }
            // Runs in the same commit, after the unfollowed rows are deleted.
            q.pruneSourceEpisodes()
        }
    }

    fun dueSourceFeeds(account: AccountId, nowMs: Long, limit: Int): List<Source_feed> = lock.withLock {
        db.sourceQueries.selectDueSourceFeeds(account.value, nowMs, limit.toLong()).executeAsList()
    }

    /** Record a fetch that produced no new content. An "UNCHANGED" outcome schedules the next fetch via
     *  [FeedSchedule.unchangedWaitMs]; any other outcome waits 30 minutes. New validators from [meta]
     *  replace the stored ones where present. Returns false when the feed is unknown. */
    fun commitFeedNotModified(
        account: AccountId,
        showId: String,
        meta: FeedMeta,
        outcome: String,
        nowMs: Long,
    ): Boolean = lock.withLock {
        val old = db.sourceQueries.selectSourceFeed(account.value, showId).executeAsOneOrNull()
            ?: return@withLock false
        val wait = if (outcome == "UNCHANGED") {
            // The previous wait is next due minus last fetch. For example, next due 10_000_000 and
            // fetched 8_200_000 give 1_800_000. A feed never fetched uses nowMs as the fetch time.
            FeedSchedule.unchangedWaitMs(old.last_outcome, old.next_due_at_ms - (old.fetched_at_ms ?: nowMs))
        } else {
            // 1_800_000 ms is 30 minutes.
            FeedSchedule.SUCCESS_MS
        }
        // The fetch and last-ok times both become nowMs, the fail count resets to 0, and the slug,
        // title, URL and image are kept.
        commitWithRetry(false) {
            db.sourceQueries.putSourceFeed(
                account.value, showId, old.show_slug, old.show_title, old.feed_url, old.image_url,
                meta.etag ?: old.etag,
                meta.lastModified ?: old.last_modified,
                meta.bodySha256 ?: old.body_sha256,
                meta.bodyBytes ?: old.body_bytes,
                nowMs, nowMs, nowMs + wait, 0L, outcome,
            )
        }
    }


    /**
     * Commits one parsed feed into the Source grid for [account]: episode
     * rows for the feed's first 300 episodes with a safe audio URL (guid
     * dedup, known ids and resolve state kept), removal of guids no longer
     * in the feed, and the `Source_feed` row with the new validators and
     * schedule. False when [account] has no `Source_feed` row or the write
     * does not commit.
     */
    fun commitFeedParsed(
        account: AccountId,
        showId: String,
        meta: FeedMeta,
        parsed: ParsedFeed,
        nowMs: Long,
    ): Boolean = lock.withLock {
        val q = db.sourceQueries
        // Slug, title and feed URL are copied from this row, so a parse never changes them.
        val old = q.selectSourceFeed(account.value, showId).executeAsOneOrNull() ?: return@withLock false
        commitWithRetry(false) {
            // Loads every stored episode of the show (no real limit), so the deletion pass below
            // sees each old guid and known ids carry over.
            val before = q.selectSourceEpisodes(showId, Long.MAX_VALUE).executeAsList().associateBy { it.guid }
            val kept = LinkedHashSet<String>()
            // The 300 cap applies before the URL filter, so feed entries with unsafe audio still
            // use up slots and fewer than 300 rows can be written.
            for (e in parsed.episodes.take(MAX_SOURCE_EPISODES)) {
                // An entry without a safe audio URL is never added to kept, so an existing row
                // with its guid is deleted below.
                val audio = (parseSafeMediaUrl(e.audioUrl) as? SafeMediaUrlResult.Ok)?.url?.href ?: continue
                // A guid repeated later in the feed is skipped, so its first occurrence wins.
                if (!kept.add(e.guid)) continue
                // Resolved id, slug, first-seen time and resolve backoff survive a re-parse; a new
                // guid starts with first_seen_ms = nowMs and zero tries.
                val prev = before[e.guid]
                q.putSourceEpisode(
                    showId,
                    e.guid,
                    sourceLocalId(showId, e.guid),
                    prev?.episode_id,
                    prev?.episode_slug,
                    e.title,
                    e.published / 1000, // published_s holds seconds; the parser gives ms
                    e.durationSeconds.toLong(),
                    audio,
                    catalogArtwork(e.imageUrl.ifBlank { null }, "https://catalog.example"),
                    e.seasonNumber.toLong(),
                    e.episodeNumber?.toLong(),
                    e.type,
                    if (e.explicit) 1L else 0L,
                    prev?.first_seen_ms ?: nowMs,
                    prev?.resolve_after_ms,
                    prev?.resolve_tries ?: 0L,
                )
            }
            // Drops guids that are gone from the feed, beyond the 300 cap, or now without a safe
            // URL.
            for (guid in before.keys) {
                if (guid !in kept) q.deleteSourceEpisode(showId, guid)
            }
            // A successful parse resets fail_count to 0 and stamps both the check and last-ok
            // times with nowMs; a blank show image keeps the old one.
            q.putSourceFeed(
                account.value,
                showId,
                old.show_slug,
                old.show_title,
                old.feed_url,
                catalogArtwork(parsed.show.imageUrl.ifBlank { null }, "https://catalog.example") ?: old.image_url,
                meta.etag,
                meta.lastModified,
                meta.bodySha256,
                meta.bodyBytes,
                nowMs,
                nowMs,
                // next poll in 30 minutes
                nowMs + FeedSchedule.SUCCESS_MS,
                0L,
                "PARSED",
            )
        }
    }

    /**
     * Records one failed or unchanged fetch: validators and body facts
     * survive, the schedule advances by [dueAfterMs], the failure backoff
     * when [countsAsFailure], or otherwise the normal 30-minute wait.
     * False when [account] has no `Source_feed` row or the write does not
     * commit.
     */
    fun commitFeedFailure(
        account: AccountId,
        showId: String,
        outcome: String,
        nowMs: Long,
        countsAsFailure: Boolean,
        dueAfterMs: Long? = null,
        bodyBytes: Long? = null,
    ): Boolean = lock.withLock {
        val old = db.sourceQueries.selectSourceFeed(account.value, showId).executeAsOneOrNull()
            ?: return@withLock false
        // Only counted failures raise fail_count; an unchanged or uncounted fetch keeps it,
        // including a nonzero value.
        val fails = if (countsAsFailure) old.fail_count + 1L else old.fail_count
        // An explicit dueAfterMs overrides both waits. With fail_count 2 and a counted failure,
        // fails is 3 and the wait is backoffMs(3). Both values are computed once, outside the
        // transaction body.
        val wait = dueAfterMs ?: if (countsAsFailure) FeedSchedule.backoffMs(fails.toInt()) else FeedSchedule.SUCCESS_MS
        commitWithRetry(false) {
            db.sourceQueries.putSourceFeed(
                account.value,
                showId,
                old.show_slug,
                old.show_title,
                old.feed_url,
                old.image_url,
                old.etag,
                old.last_modified,
                old.body_sha256,
                bodyBytes ?: old.body_bytes,
                nowMs,
                old.last_ok_at_ms,
                nowMs + wait,
                fails,
                outcome,
            )
        }
    }

    fun newestSourceEpisodes(showId: String, limit: Int = SOURCE_NEWEST): List<Source_episode> =
        lock.withLock { db.sourceQueries.selectSourceEpisodes(showId, limit.toLong()).executeAsList() }

    /** `Source_episode` lookup by `local_id`. */
    fun sourceEpisodeByLocalId(localId: String): Source_episode? =
        lock.withLock { db.sourceQueries.selectSourceEpisodeByLocalId(localId).executeAsOneOrNull() }

    fun unresolvedShows(nowMs: Long, limit: Int): List<String> =
        lock.withLock { db.sourceQueries.selectUnresolvedShows(nowMs, limit.toLong()).executeAsList() }

    /** Writes resolved episode ids, and their slugs where known, onto the matching `Source_episode` rows. */
    fun setEpisodeIds(showId: String, ids: Map<String, String>, slugs: Map<String, String>): Boolean =
        lock.withLock {
            commitWithRetry(false) {
                for ((guid, id) in ids) {
                    // A guid missing from slugs writes a null slug; keys only in slugs are
                    // ignored.
                    db.sourceQueries.setSourceEpisodeIds(id, slugs[guid], showId, guid)
                }
            }
        }

    /** Defers resolving [guids] until [untilMs]; with [bumpTries] each row's try count is raised. */
    fun deferResolve(showId: String, guids: Collection<String>, untilMs: Long, bumpTries: Boolean): Boolean =
        lock.withLock {
            commitWithRetry(false) {
                for (guid in guids) {
                    db.sourceQueries.deferSourceResolve(untilMs, if (bumpTries) 1L else 0L, showId, guid)
                }
            }
        }

    /**
     * Moves each guid-keyed source position of [account] whose episode now
     * has a server id onto that id (the newer mark wins), together with its
     * recent entry. Returns how many rows moved; the device account is
     * never adopted.
     */
    fun adoptSourceEpisodes(account: AccountId): Int = lock.withLock {
        // The device account's guid-keyed positions are never moved.
        if (account == AccountId.DEVICE) return@withLock 0
        val lq = db.libraryQueries
        var moved = 0
        for (local in lq.selectSourcePositions(account.value).executeAsList()) {
            val ep = db.sourceQueries.selectSourceEpisodeByLocalId(local.record_id).executeAsOneOrNull() ?: continue
            val episodeId = ep.episode_id ?: continue
            // Each position commits on its own, so one failed row neither undoes nor blocks the
            // others.
            val ok = commitWithRetry(true) {
                val server = lq.selectPosition(account.value, "EPISODE", episodeId).executeAsOneOrNull()
                // A tie keeps the server row; only a strictly newer local mark overwrites it.
                if (server == null || server.changed_at_ms < local.changed_at_ms) {
                    positionBody(
                        account,
                        PositionInput(
                            RecordKind.EPISODE,
                            episodeId,
                            ep.show_id,
                            local.chapter_id,
                            local.chapter_number,
                            local.position_ms,
                            local.duration_ms,
                            local.completed != 0L,
                        ),
                        local.changed_at_ms,
                    )
                }
                // The guid-keyed row is removed even when the server row was newer.
                lq.deletePosition(account.value, "EPISODE", local.record_id)
                adoptRecent(account, local.record_id, ep, episodeId)
            }
            if (ok) moved++
        }
        moved
    }

    /** Re-keys the recent entry of [localId] to [episodeId] unless a newer one already exists there. */
    private fun adoptRecent(account: AccountId, localId: String, ep: Source_episode, episodeId: String) {
        val lq = db.libraryQueries
        val kind = "EPISODE"
        val recent = lq.selectRecent(account.value, kind, localId).executeAsOneOrNull() ?: return
        val serverRecent = lq.selectRecent(account.value, kind, episodeId).executeAsOneOrNull()
        // Same rule as positions: an equal or newer entry under the episode id is kept.
        if (serverRecent == null || serverRecent.added_at_ms < recent.added_at_ms) {
            val item = decodePlayable(recent.descriptor)
            val ref = item?.ref
            // A descriptor that does not decode, or has no ref, is carried over unchanged.
            val descriptor = if (item == null || ref == null) {
                recent.descriptor
            } else {
                encodePlayable(
                    item.copy(
                        id = playableId(PlayableKind.PODCAST_EPISODE, episodeId),
                        ref = ref.copy(
                            id = episodeId,
                            episodeSlug = ep.episode_slug ?: ref.episodeSlug,
                        ),
                    ),
                )
            }
            lq.putRecent(account.value, kind, episodeId, recent.added_at_ms, descriptor)
        }
        // The guid-keyed entry is removed in every case once it existed.
        lq.deleteRecent(account.value, kind, localId)
    }

    override fun unsentCount(account: AccountId): Long =
        lock.withLock { db.outboxQueries.countForAccount(account.value).executeAsOne() }

    override fun deleteAccount(account: AccountId): WriteResult {
        // Throws before the lock is taken.
        require(account != AccountId.DEVICE) { "the guest is never deleted" }
        return lock.withLock {
            // Deletion is refused while a flush is in progress.
            if (flushing) return@withLock WriteResult.REFUSED_BUSY
            val committed = commitWithRetry {
                db.libraryQueries.deleteItemsForAccount(account.value)
                db.libraryQueries.deletePositionsForAccount(account.value)
                db.libraryQueries.deleteConflictsForAccount(account.value)
                db.seenQueries.deleteRecordsForAccount(account.value)
                db.screenResponseQueries.deleteScreensForAccount(account.value)
                db.outboxQueries.deleteOutboxForAccount(account.value)
                db.settingQueries.deleteSettingsForAccount(account.value)
                db.downloadQueries.deleteDownloadsForAccount(account.value)
                db.autoDownloadQueries.deleteSeenForAccount(account.value)
                db.stationTallyQueries.deleteTallyForAccount(account.value)
                db.sourceQueries.deleteSourceFeedsForAccount(account.value)
                // Runs after the account's feeds are gone so episodes of shows no feed still uses
                // can be dropped.
                db.sourceQueries.pruneSourceEpisodes()
            }
            // On failure the in-memory holds are left untouched.
            if (!committed) return@withLock WriteResult.REFUSED_DISK_FULL
            // Holds are cleared only after the commit, so memory never drops entries the database
            // still has.
            dropAccountHolds(positionHolds.keys, account)
            WriteResult.COMMITTED
        }
    }

    fun pendingEntries(account: AccountId): List<OutboxEntry> =
        lock.withLock { db.outboxQueries.selectAll(account.value).executeAsList().map { it.toEntry() } }

    /**
     * Unlike pendingEntries, this does not take the lock itself.
     */
    internal fun oldestEntry(account: AccountId): OutboxEntry? =
        db.outboxQueries.selectOldest(account.value).executeAsOneOrNull()?.toEntry()

    internal fun bookkeep(body: () -> Unit): Boolean = lock.withLock { commitWithRetry(body = body) }

    internal fun drainHolds() {
        lock.withLock { drainLocked() }
    }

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
        // Keep the body's own failure, since the transaction may surface a different
        // exception; the probe sees the original first.
        val bodyFailure = Ref.ObjectRef<Throwable?>()
        return try {
            runInTransaction(body, bodyFailure)
            null
        } catch (outer: Throwable) {
            val cause = bodyFailure.element ?: outer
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
    /* Deletes the oldest cached screens, 50 at a time, until about 4 MiB have been freed. */
    private fun evictForSpace() {
        try {
            db.transaction {
                var freed = 0L
                while (freed < SPACE_TARGET_BYTES) {
                    val rows = db.screenResponseQueries.oldestScreens(AccountId.DEVICE.value, 50L).executeAsList()
                    // No rows left means nothing more can be freed, so stop rather than loop forever.
                    if (rows.isEmpty()) break
                    for (r in rows) {
                        // The target is checked before each delete, so the last row removed may push
                        // the freed total past 4,194,304 bytes (4 × 1024 × 1024).
                        if (freed >= SPACE_TARGET_BYTES) break
                        db.screenResponseQueries.deleteScreen(r.account_id, r.screen, r.locale)
                        freed += r.byte_size
                    }
                }
            }
        } catch (ignored: Exception) {
            // best-effort
        }
        // A separate try, so a failed screen eviction does not skip the seen eviction.
        try {
            db.seenQueries.deleteOldestEvictable(SPACE_TARGET_RECORDS)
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
    /* Deletes the oldest cached screens until their total size fits the configured limit. */
    private fun enforceScreenLimit() {
        try {
            // The sum and the deletes share one transaction, so the deletes work from the sum it
            // just read.
            db.transaction {
                var sum = db.screenResponseQueries.sumScreenBytes().executeAsOne()
                while (sum > limits.screenBytes) {
                    val rows = db.screenResponseQueries.oldestScreens(AccountId.DEVICE.value, 50L).executeAsList()
                    // An empty batch ends the loop even if the sum is still above the limit.
                    if (rows.isEmpty()) break
                    for (r in rows) {
                        if (sum <= limits.screenBytes) break
                        db.screenResponseQueries.deleteScreen(r.account_id, r.screen, r.locale)
                        // The running sum is reduced locally instead of being queried again after each
                        // delete.
                        sum -= r.byte_size
                    }
                }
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
                        val bookmark = value.bookmarks.firstOrNull { it.id == id }
                            ?: previous.bookmarks.firstOrNull { it.id == id }
                            ?: continue
                        val parent = bookmark.episodeId ?: continue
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
                    val bookmark = decodeBookmarks(setting(account, "saved.bookmarks.v1")).value
                        .bookmarks.firstOrNull { it.id == entry.itemKey }
                    // a bookmark deleted since enqueue takes its episode from the outbox row
                    val parentId = bookmark?.episodeId ?: entry.parentId
                        ?: return@withLock null
                    val episodePk = episodeIdOfMedia(parentId)
                        ?: return@withLock null
                    if (bookmark != null) {
                        ListeningPayload.Bookmark(episodePk, bookmark.positionMs, bookmark.note, bookmark.createdAtMs, false)
                    } else {
                        // A bookmark missing locally is sent as a deletion, stamped with the
                        // outbox row's change time.
                        ListeningPayload.Bookmark(episodePk, 0, "", entry.changedAtMs, true)
                    }
                }

                else -> null
            }
        }

    /** The oldest outbox entry whose op is not in [held]; with nothing held, simply the oldest entry. */
    internal fun oldestEntryExcept(account: AccountId, held: Set<OutboxOp>): OutboxEntry? = if (held.isEmpty()) {
        oldestEntry(account)
    } else {
        db.outboxQueries.selectOldestExcept(account.value, held.map { it.name }).executeAsOneOrNull()?.toEntry()
    }

    /**
     * Drops every pending listening op of [account] together with the listening sync
     * bookkeeping settings (switch, etag and queue-key hash).
     */
    internal fun dropListening(account: AccountId) {
        // Only the listening op kinds are removed; the account's other outbox entries stay.
        db.outboxQueries.deleteOpsForAccount(account.value, LISTENING_OPS.map { it.name })
        listOf(LISTENING_ON_KEY, ETAG_KEY, QUEUE_KEYS_KEY).forEach { db.settingQueries.deleteSetting(account.value, it) }
    }

    internal fun setQueueKeys(account: AccountId, hash: String) {
        db.settingQueries.putSetting(account.value, QUEUE_KEYS_KEY, hash)
    }

    /** Which listening parts have an un-synced local edit in the outbox. */
    private fun pendingListening(account: AccountId): PendingListening {
        val all = db.outboxQueries.selectAll(account.value).executeAsList()

        fun keys(op: OutboxOp): HashSet<String> = pendingKeys(all, op)

        return PendingListening(
            all.any { it.op == "QUEUE" },
            keys(OutboxOp.SHOW_PREFS),
            keys(OutboxOp.BOOKMARK),
            keys(OutboxOp.SAVED_EPISODE),
        )
    }

    /** The local listening state; show prefs that are all defaults are left out. */
    private fun readLocalListening(account: AccountId): LocalListening {
        val prefs = db.settingQueries
            .selectSettingRange(account.value, "show.prefs.", "show.prefs/")
            .executeAsList()
            .associate { it.setting_key.removePrefix("show.prefs.") to decodeShowPrefs(it.setting_value) }
            .filterValues { !it.isDefault }
        return LocalListening(
            queue(account),
            prefs,
            decodeSaved(setting(account, "saved.episodes.v1")).value,
            decodeBookmarks(setting(account, "saved.bookmarks.v1")).value,
        )
    }

    /**
     * Reconciles the synced listening state for [account] against [server]. When [seeding],
     * the local listening data seeds the cloud first: a changed queue is rewritten locally
     * and the seeded parts become outbox ops. Returns the parts that changed.
     */
    internal fun applyListening(
        account: AccountId,
        server: ServerListening,
        seeding: Boolean,
        now: Long,
    ): Set<ListeningPart> {
        var local = readLocalListening(account)
        var pending = pendingListening(account)
        var queueSeeded = false
        if (seeding) {
            val seed = seedListening(local, server, pending)
            // Seed only when it would change the queue.
            if (seed.queue.map { it.key() } != local.queue.map { it.key() }) {
                replaceQueueRows(account, seed.queue, now)
                queueSeeded = true
            }
            // The queue op can be queued even when the local queue rows were not rewritten.
            if (seed.queueOp) upsertListeningOp(account, OutboxOp.QUEUE, "queue", null, null, now)
            seed.showPrefsOps.forEach { upsertListeningOp(account, OutboxOp.SHOW_PREFS, it, null, null, now) }
            for (id in seed.bookmarkOps) {
                // Seeded ids with no matching local bookmark queue nothing.
                local.bookmarks.bookmarks.firstOrNull { it.id == id }?.let {
                    upsertListeningOp(account, OutboxOp.BOOKMARK, id, it.episodeId, null, now)
                }
            }
            for (id in seed.savedOps) {
                // Seeded ids with no matching saved episode queue nothing.
                local.saved.firstOrNull { it.item.ref?.id == id }?.let {
                    upsertListeningOp(account, OutboxOp.SAVED_EPISODE, id, it.item.ref?.parentId, true, now)
                }
            }
            db.settingQueries.putSetting(account.value, LISTENING_ON_KEY, "1")
            // Read again so the merge sees the seeded queue rows and the outbox ops just queued,
            // not the pre-seed state.
            local = readLocalListening(account)
            pending = pendingListening(account)
        }

        val merged = mergeParts(local, server, pending)
        merged.queue?.let { replaceQueueRows(account, it, now) }
        for ((id, prefs) in merged.showPrefs) {
            db.settingQueries.putSetting(account.value, showPrefsKey(id), encodeShowPrefs(prefs))
        }
        merged.saved?.let { db.settingQueries.putSetting(account.value, "saved.episodes.v1", encodeSaved(it)) }
        merged.bookmarks?.let { db.settingQueries.putSetting(account.value, "saved.bookmarks.v1", encodeBookmarks(it)) }
        // The server's queue keys become the baseline unless a local queue edit is still
        // pending, or the merge left the queue alone while the server's differs from the local one.
        if (!pending.queue) {
            // When the merge left the queue alone, compare the server's queue against the local
            // one.
            val effective = merged.queue ?: server.queue
            val serverChanged = effective.map { it.key() } != local.queue.map { it.key() }
            // The stored hash is always the server's queue keys, never the merged queue's keys.
            if (merged.queue != null || !serverChanged) {
                db.settingQueries.putSetting(account.value, QUEUE_KEYS_KEY, queueKeysHash(server.queue.map { it.key() }))
            }
        }
        // A queue rewritten while seeding happened before the merge, so merged.parts may lack
        // QUEUE; it is added so callers still see the queue change.
        return if (queueSeeded) merged.parts + ListeningPart.QUEUE else merged.parts
    }

    /**
     * Turns [id] on or off in [list] for [kind]. Turning on stores [slug] and, when given,
     * the seen [record] of the item; signed-in accounts also queue the op, and favourite
     * stations update their RadioBrowser promotion state.
     */
    private fun toggle(
        account: AccountId,
        list: LibraryList,
        kind: RecordKind,
        op: OutboxOp,
        id: String,
        on: Boolean,
        slug: String?,
        record: SeenRecord?,
    ): WriteResult {
        // A given record must describe the same kind and id as the item being toggled.
        require(record == null || (record.kind == kind && record.id == id)) { "record is not the toggled item" }
        val now = clock.wallMs()
        return libraryWrite {
            val q = db.libraryQueries
            val had = q.hasItem(account.value, list.name, kind.name, id).executeAsOne() > 0L
            // Insert only when absent, so an item already on the list keeps its original added
            // time.
            if (on && !had) {
                q.putMember(account.value, list.name, kind.name, id, now, slug)
            }
            // An existing item gets a new slug only when one is given; a null slug keeps the
            // stored one.
            if (on && had && slug != null) {
                q.setSlug(slug, account.value, list.name, kind.name, id)
            }
            if (on && record != null) {
                db.seenQueries.putRecord(
                    account.value, record.kind.name, record.id, record.parentId,
                    record.title, record.originUrl, record.payload, now,
                )
            }
            if (!on && had) {
                q.deleteItem(account.value, list.name, kind.name, id)
            }
            // The device account never queues ops, and RadioBrowser local ids are never queued
            // either.
            if (account != AccountId.DEVICE && !isRbLocalId(id)) {
                collapseToggle(account, op, id, on, had, now)
            }
            if (account != AccountId.DEVICE && list == LibraryList.FAVOURITE_STATION) {
                rbWanted(id, on, now)
            }
        }
    }

    /** Favouriting marks a RadioBrowser station `NONE→WANTED`; unfavouriting un-wants a row still `WANTED`. */
    private fun rbWanted(id: String, on: Boolean, now: Long) {
        val uuid = rbUuidOf(id) ?: return
        val q = db.rbStationQueries
        // A station with no row here is ignored.
        val row = q.selectRbStation(uuid).executeAsOneOrNull() ?: return
        // Only NONE and WANTED rows move; any other promotion state is left as is when the
        // favourite changes.
        when {
            on && row.promote_state == "NONE" ->
                q.setRbPromote("WANTED", null, row.server_id, row.server_slug, row.promote_tries, now, uuid)
            !on && row.promote_state == "WANTED" ->
                q.setRbPromote("NONE", null, row.server_id, row.server_slug, row.promote_tries, null, uuid)
            else -> {}
        }
    }

    /** Records a RadioBrowser listen and grows its listened seconds. */
    private fun rbListenBody(
        account: AccountId,
        stationId: String,
        clientId: String,
        startedAtMs: Long,
        seconds: Long,
        stamp: Long,
    ) {
        val uuid = rbUuidOf(stationId) ?: return
        val q = db.rbStationQueries
        // The listen row is written first, so the grow has a row keyed by account and clientId to
        // add seconds to.
        q.putRbListen(account.value, clientId, uuid, startedAtMs, seconds, stamp)
        q.growRbListen(seconds, stamp, account.value, clientId)
    }


    // ------------------------------------------------------------------
    // Radio stations ("rb:" records), keyed by the Radio Browser uuid.
    // ------------------------------------------------------------------

    /** Cache the metadata we know about a station. Re-upserts refresh the
     *  metadata; the saved_at stamp and the promotion fields survive. */
    fun rememberRbStation(s: RbStation): WriteResult {
        // Read once outside the write, so every attempt of the block uses the same stamp.
        val now = clock.wallMs()
        return libraryWrite(false) {
            val q = db.rbStationQueries
            val prev = q.selectRbStation(s.uuid).executeAsOneOrNull()
            q.putRbStation(
                s.uuid,
                s.name,
                s.streamUrl,
                s.homepage,
                s.logo,
                s.countryCode,
                s.country,
                s.tags,
                s.codec,
                s.bitrate?.toLong(),
                prev?.saved_at_ms ?: now,
                now,
                prev?.last_click_day,
                // promote_state preserved
                prev?.promote_state ?: "NONE",
                prev?.promote_reason,
                prev?.server_id,
                prev?.server_slug,
                prev?.promote_tries ?: 0L,
                prev?.promote_next_at_ms,
            )
        }
    }

    fun rbStation(uuid: String): Rb_station? = lock.withLock {
        db.rbStationQueries.selectRbStation(uuid).executeAsOneOrNull()
    }

    fun setRbStream(uuid: String, url: String): WriteResult = libraryWrite(false) {
        db.rbStationQueries.setRbStream(url, clock.wallMs(), uuid)
    }

    /** Queues every favourited station still in NONE for promotion (WANTED).
     *  Returns how many were added to the queue. */
    fun wantRbFavourites(account: AccountId): Int = lock.withLock {
        // The device account never queues promotion work and always reports 0.
        if (account == AccountId.DEVICE) 0 else {
            var n = 0
            val now = clock.wallMs()
            libraryWrite(false) {
                // Counted afresh on every attempt of the write.
                n = 0
                val q = db.rbStationQueries
                for (f in db.libraryQueries.selectItems(account.value, "FAVOURITE_STATION").executeAsList()) {
                    val uuid = rbUuidOf(f.record_id) ?: continue
                    val row = q.selectRbStation(uuid).executeAsOneOrNull() ?: continue
                    if (row.promote_state == "NONE") {
                        q.setRbPromote("WANTED", null, row.server_id, row.server_slug, row.promote_tries, now, uuid)
                        n++
                    }
                }
            }
            n
        }
    }

    /** Stations still awaiting resolution. */
    fun rbUnresolved(): List<Rb_station> = lock.withLock {
        db.rbStationQueries.selectRbUnresolved().executeAsList()
    }

    /** Stations whose promotion work is due at [nowMs]. */
    fun rbDue(nowMs: Long): List<Rb_station> = lock.withLock {
        db.rbStationQueries.selectRbDue(nowMs).executeAsList()
    }

    fun setRbPromote(
        uuid: String,
        state: String,
        reason: String?,
        serverId: String?,
        serverSlug: String?,
        tries: Long,
        nextAtMs: Long?,
    ): WriteResult = libraryWrite(false) {
        db.rbStationQueries.setRbPromote(state, reason, serverId, serverSlug, tries, nextAtMs, uuid)
    }

    /** Moves the local rows of every promoted station onto its server id,
     *  one transaction per station. Returns how many stations were touched. */
    fun adoptRbStations(account: AccountId): Int = lock.withLock {
        var moved = 0
        db.rbStationQueries.selectRbPromoted().executeAsList().forEach { row ->
            val sid = row.server_id ?: return@forEach
            var touched = false
            // Each station commits on its own, so one failure does not undo stations already
            // moved.
            val ok = commitWithRetry(true) {
                touched = moveRbRows(account, row.rb_uuid, "rb:" + row.rb_uuid, sid, row.server_slug)
            }
            // A station counts only when its transaction committed and at least one row moved.
            if (ok && touched) moved++
        }
        moved
    }

    private fun moveRbRows(
        account: AccountId,
        uuid: String,
        rbId: String,
        serverId: String,
        slug: String?,
    ): Boolean {
        val lq = db.libraryQueries
        val station = "STATION"
        val favourites = "FAVOURITE_STATION"
        val now = clock.wallMs()
        var touched = false

        // Favourite: the membership moves to the server id, folding into an
        // existing membership there instead of replacing it.
        val f = lq.selectItems(account.value, favourites).executeAsList()
            .firstOrNull { it.kind == station && it.record_id == rbId }
        if (f != null) {
            touched = true
            val existed = lq.hasItem(account.value, favourites, station, serverId)
                .executeAsOne() > 0
            // A slug from the promotion takes precedence; the membership's own slug is used only
            // when there is none.
            val carriedSlug = slug ?: f.slug
            if (!existed) {
                lq.putMember(account.value, favourites, station, serverId, f.added_at_ms, carriedSlug)
            } else if (carriedSlug != null) {
                lq.setSlug(carriedSlug, account.value, favourites, station, serverId)
            }
            if (account != AccountId.DEVICE) {
                // The toggle takes the membership's original added time, not the move time. If the
                // server id was already a member, localHad equals on and no new op is queued.
                collapseToggle(account, OutboxOp.FAVOURITE_STATION, serverId, on = true, localHad = existed, now = f.added_at_ms)
            }
            lq.deleteItem(account.value, favourites, station, rbId)
        }
        // Recent: the server id takes over unless it already holds a newer
        // entry; the descriptor is re-keyed to the server id.
        lq.selectRecent(account.value, station, rbId).executeAsOneOrNull()?.let { rec ->
            touched = true
            val existing = lq.selectRecent(account.value, station, serverId).executeAsOneOrNull()
            // A strictly newer rb entry wins; on a tie, the entry already under the server id
            // stays.
            if (existing == null || existing.added_at_ms < rec.added_at_ms) {
                val item = decodePlayable(rec.descriptor)
                val descriptor = if (item == null) rec.descriptor
                    else encodePlayable(
                        item.copy(id = playableId(PlayableKind.RADIO, serverId), stationSlug = slug ?: item.stationSlug),
                    )
                lq.putRecent(account.value, station, serverId, rec.added_at_ms, descriptor)
            }
            // The rb entry is deleted whether or not it won.
            lq.deleteRecent(account.value, station, rbId)
        }
        // Tallies fold; scores are decayed to a common stamp before adding.
        val tq = db.stationTallyQueries
        tq.selectTally(account.value, rbId).executeAsOneOrNull()?.let { g ->
            touched = true
            val mine = tq.selectTally(account.value, serverId).executeAsOneOrNull()
            if (mine == null) {
                tq.putTally(account.value, serverId, g.plays, g.listen_seconds, g.score, g.score_at_ms, g.last_played_ms)
            } else {
                // Both scores are decayed to the later of the two stamps before adding, so neither
                // is counted as fresher than it is. With stamps 100 and 250, both are brought to
                // 250 and the sum is stored at 250.
                val at = max(mine.score_at_ms, g.score_at_ms)
                tq.putTally(account.value, serverId,
                    mine.plays + g.plays,
                    mine.listen_seconds + g.listen_seconds,
                    decayed(mine.score, mine.score_at_ms, at)
                        + decayed(g.score, g.score_at_ms, at),
                    at,
                    max(mine.last_played_ms, g.last_played_ms),
                )
            }
            tq.deleteTally(account.value, rbId)
        }
        // Listens move to the server history ledger; only signed-in accounts
        // push them, and only those from the last 30 days.
        val rq = db.rbStationQueries
        // Every rb listen row is deleted once seen, pushed or not.
        rq.selectRbListens(account.value, uuid).executeAsList().forEach { l ->
            touched = true
            // 2_592_000_000 ms is 30 × 24 × 3600 × 1000, i.e. 30 days. Older listens, and every
            // listen of the device account, are deleted below without being queued.
            if (account != AccountId.DEVICE && l.started_at_ms >= now - RB_KEEP_MS) {
                listenBody(account, serverId, l.client_id, l.started_at_ms, l.listen_seconds, l.changed_at_ms)
            }
            rq.deleteRbListen(account.value, l.client_id)
        }
        // The rb id's seen row goes once anything moved.
        if (touched) db.seenQueries.deleteRecord(account.value, station, rbId)
        return touched
    }

    /** Drops listens and stations older than 30 days. */
    fun pruneRbStations(nowMs: Long): WriteResult = libraryWrite(false) {
        db.rbStationQueries.pruneRbListens(nowMs - RB_KEEP_MS)
        db.rbStationQueries.pruneRbStations(nowMs - RB_KEEP_MS)
    }

    /** Cached (body, fetched_at_ms) or null. A hit touches the LRU stamp
     *  only; fetched_at stays the data's age. */
    fun sourceCache(source: String, key: String): Pair<String, Long>? = lock.withLock {
        db.sourceQueries.selectCache(source, key).executeAsOneOrNull()?.let {
            db.sourceQueries.touchCache(clock.wallMs(), source, key)
            it.body to it.fetched_at_ms
        }
    }

    fun putSourceCache(source: String, key: String, body: String): WriteResult =
        libraryWrite(false) {
            val now = clock.wallMs()
            db.sourceQueries.putCache(source, key, body, null, now, now)
            // Pruning runs on every put, inside the same write.
            db.sourceQueries.pruneCache()
        }

    /** At most one pending op per toggle key. [on] is the desired server
     *  state, [localHad] whether the item was in the local library before
     *  the write. Without a pending op, one is queued only when the two
     *  differ; an opposite pending op is dropped if it was never attempted,
     *  otherwise flipped. */
    private fun collapseToggle(
        account: AccountId,
        op: OutboxOp,
        id: String,
        on: Boolean,
        localHad: Boolean,
        now: Long,
        parentId: String? = null,
    ) {
        val q = db.outboxQueries
        val pending = q.selectByKey(account.value, op.name, id).executeAsOneOrNull()
        if (pending == null) {
            // When the local library already matches the desired state, the server needs no change
            // and nothing is queued.
            if (localHad != on) {
                q.insertEntry(
                    account.value, op.name, id,
                    parentId, if (on) 1L else 0L, null,
                    null, null, null,
                    null, null, null,
                    now,
                )
            }
        } else {
            // A missing desire counts as off.
            val desire = pending.desired_on == 1L
            if (desire != on) {
                // An op never sent can simply be dropped, since the server still holds the old
                // state; one already attempted may have reached the server, so it is flipped
                // instead.
                if (pending.attempted == 0L) q.deleteBySeq(pending.seq)
                else q.updateToggle(if (on) 1L else 0L, now, pending.seq)
            }
        }
    }

    /** Stores a playback position locally and, for signed-in accounts and
     *  server ids, coalesces it into the pending outbox op. */
    private fun positionBody(account: AccountId, p: PositionInput, now: Long) {
        val lq = db.libraryQueries
        // The change stamp always moves forward past the previous one.
        val prev = lq.selectPosition(account.value, p.kind.name, p.id).executeAsOneOrNull()
        // The stamp is strictly after the previous one even if the clock stepped back: with a
        // previous stamp of 1000 and now of 990, the row gets 1001.
        val stamp = if (prev == null) now else max(prev.changed_at_ms + 1, now)
        lq.putPosition(
            account.value, p.kind.name, p.id, p.parentId,
            p.chapterId, p.chapterNumber,
            p.positionMs, p.durationMs,
            if (p.completed) 1L else 0L, stamp,
            prev?.server_changed_at_ms,
        )
        // The local row is written for every account; device accounts and source-local ids never
        // reach the outbox.
        if (account == AccountId.DEVICE || isSourceLocalId(p.id)) return
        val op = if (p.kind == RecordKind.EPISODE) OutboxOp.POSITION_EPISODE else OutboxOp.POSITION_BOOK
        val oq = db.outboxQueries
        val pending = oq.selectByKey(account.value, op.name, p.id).executeAsOneOrNull()
        if (pending == null) {
            oq.insertEntry(
                account.value, op.name, p.id,
                p.parentId, null, p.positionMs,
                p.durationMs, if (p.completed) 1L else 0L,
                p.chapterId, p.chapterNumber,
                null, null, stamp,
            )
        } else {
            oq.updatePosition(
                p.parentId, p.positionMs, p.durationMs,
                if (p.completed) 1L else 0L, p.chapterId,
                p.chapterNumber,
                max(pending.changed_at_ms + 1, stamp),
                pending.seq,
            )
        }
    }

    /** Upserts the pending HISTORY op for a listen; the listened seconds of
     *  a pending op only ever grow. */
    private fun listenBody(
        account: AccountId, stationId: String, clientId: String,
        startedAtMs: Long, listenSeconds: Long, updatedAtMs: Long,
    ) {
        val oq = db.outboxQueries
        val pending = oq.selectByKey(account.value, "HISTORY", clientId).executeAsOneOrNull()
        if (pending != null) {
            // A shorter report never lowers a pending op's seconds. The stamp still moves strictly
            // forward when it grows.
            if (listenSeconds > (pending.listen_seconds ?: 0L)) {
                oq.updateListen(listenSeconds, max(pending.changed_at_ms + 1, updatedAtMs), pending.seq)
            }
            // An existing op keeps its station id and start time; only seconds and stamp change.
            return
        }
        oq.insertEntry(
            account.value, "HISTORY", clientId,
            stationId, null,
            null, null, null, null,
            null, startedAtMs, listenSeconds,
            updatedAtMs,
        )
    }

    // ------------------------------------------------------------------
    // Recents, keyed by kind + id; the cap is enforced inline on writes.
    // ------------------------------------------------------------------

    /** One recents write body, run inside the caller's transaction. A fresh
     *  timestamp overwrites the row and re-ranks it; the removal tombstone
     *  is cleared and the list is trimmed to its cap. */
    private fun recentBody(account: AccountId, kind: RecordKind, id: String, descriptor: String?, now: Long) {
        val q = db.libraryQueries
        q.putRecent(account.value, kind.name, id, now, descriptor)
        // Playing again undoes an earlier removal, so a later server merge will not see a stale
        // tombstone.
        q.deleteItem(account.value, "RECENT_REMOVED", kind.name, id)
        trimList(account, LibraryList.RECENT, limits.recents)
    }

    /** Deletes the oldest entries of [list] beyond [max]. */
    private fun trimList(account: AccountId, list: LibraryList, max: Long) {
        val q = db.libraryQueries
        // With 105 entries and a cap of 100, over is 5 and the five oldest are deleted; zero or
        // less deletes nothing.
        val over = q.countList(account.value, list.name).executeAsOne() - max
        if (over > 0L) {
            q.oldestItems(account.value, list.name, over).executeAsList().forEach { row ->
                q.deleteItem(account.value, row.list, row.kind, row.record_id)
            }
        }
    }

    /** Drops the oldest recents beyond the configured cap. */
    internal fun trimRecents(account: AccountId) {
        trimList(account, LibraryList.RECENT, limits.recents)
    }

    /** Merges a server recent into the local list; the newer stamp wins and
     *  a removal tombstone wins ties. Does not touch the seen latch. */
    internal fun mergeServerRecent(
        account: AccountId, kind: RecordKind, id: String, playedAtMs: Long,
        item: PlayableItem,
    ): Boolean {
        val q = db.libraryQueries
        q.selectItemStamp(account.value, "RECENT_REMOVED", kind.name, id).executeAsOneOrNull()
            ?.let { tombAt ->
                if (tombAt >= playedAtMs) return false
                // A tombstone older than the server play is cleared so the item can reappear.
                q.deleteItem(account.value, "RECENT_REMOVED", kind.name, id)
            }
        q.selectItemStamp(account.value, "RECENT", kind.name, id).executeAsOneOrNull()?.let { localAt ->
            if (localAt >= playedAtMs) return false
            // Keep the local descriptor when both rows describe the same
            // playback target.
            val localItem = q.selectItemDescriptor(account.value, "RECENT", kind.name, id)
                .executeAsOneOrNull()?.descriptor?.let { decodePlayable(it) }
            // The two are compared by playback id; on a match the local descriptor is kept and
            // only the stamp advances.
            val descriptor = if (localItem != null && localItem.id == item.id) {
                encodePlayable(localItem)
            } else {
                encodePlayable(item)
            }
            q.putRecent(account.value, kind.name, id, playedAtMs, descriptor)
            return true
        }
        // With no local row and no newer tombstone, the server entry is inserted as is.
        q.putRecent(account.value, kind.name, id, playedAtMs, encodePlayable(item))
        return true
    }

    /**
     * Two 64-bit values, each as 16 zero-padded hex digits, give a 32-character id; 255 becomes
     * "00000000000000ff".
     */
    private fun newClientId(): String =
        "${random.nextLong().toULong().toString(16).padStart(16, '0')}" +
            random.nextLong().toULong().toString(16).padStart(16, '0')

    /* Number of stored rows in [list] that the device has and [account] is missing. */
    private fun countMissing(
        q: LibraryQueries,
        account: AccountId,
        list: LibraryList,
    ): Int = q.selectMissing(AccountId.DEVICE.value, list.name, account.value).executeAsList().size

    /* Item keys of the outbox entries queued for [op]. */
    private fun pendingKeys(
        all: List<Outbox>,
        op: OutboxOp,
    ): HashSet<String> = all.filter { it.op == op.name }.mapTo(HashSet()) { it.item_key }

    /* Replaces any hold for the same listen and account, then trims the oldest holds past 64. */
    private fun holdListen(
        account: AccountId,
        stationId: String,
        listenId: String,
        startedAtMs: Long,
        seconds: Long,
        stamp: Long,
    ) {
        // Removing first keeps at most one hold per listen id and account.
        listenHolds.removeAll { it.clientId == listenId && it.account == account }
        listenHolds.add(HeldListen(account, stationId, listenId, startedAtMs, seconds, stamp))
        // Holds are appended, so index 0 is the oldest. Adding a 65th hold drops the first one.
        while (listenHolds.size > MAX_HELD_LISTENS) {
            listenHolds.removeAt(0)
        }
    }

    /* Drops every in-memory hold that belongs to [account]. */
    private fun dropAccountHolds(
        keys: MutableCollection<HoldKey>,
        account: AccountId,
    ) {
        keys.removeAll { it.account == account }
        listenHolds.removeAll { it.account == account }
    }

    /*
     * Runs [body] in a transaction and records a failure thrown by the body itself,
     * so it can be told apart from a failure of the transaction.
     */
    private fun runInTransaction(
        body: () -> Unit,
        bodyFailure: Ref.ObjectRef<Throwable?>,
    ) {
        db.transaction {
            try {
                body()
            } catch (t: Throwable) {
                bodyFailure.element = t
                // Rethrowing lets the transaction roll back. Swallowing the failure here would
                // commit whatever the body had already written.
                throw t
            }
        }
    }

    companion object {
        /**
         * 30 days: 30 × 86,400,000 ms.
         */
        private const val RB_KEEP_MS = 2_592_000_000L
        const val GUEST_OFFER_PREFIX = "library.guestOffer.v1."
        private val OFFER_LISTS = listOf(
            LibraryList.FAVOURITE_STATION to OutboxOp.FAVOURITE_STATION,
            LibraryList.SUBSCRIPTION to OutboxOp.SUBSCRIPTION,
            LibraryList.FAVOURITE_BOOK to OutboxOp.FAVOURITE_BOOK,
        )
        private const val MAX_HELD_LISTENS = 64
        private const val MAX_SOURCE_EPISODES = 300
        private const val SOURCE_NEWEST = 50
        private const val QUEUE_ITEM_KEY = "queue"
        private const val SHOW_PREFS_FROM = "show.prefs."
        /**
         * '/' comes right after '.' in ASCII. So the keys from SHOW_PREFS_FROM up to, but not
         * including, this bound are exactly those that start with "show.prefs.".
         */
        private const val SHOW_PREFS_TO = "show.prefs/"
        /**
         * 4 MiB: 4 × 1,048,576 bytes.
         */
        private const val SPACE_TARGET_BYTES = 4_194_304L
        private const val SPACE_TARGET_RECORDS = 1000L

        /**
         * The op kinds that dropListening removes from the outbox.
         */
        private val LISTENING_OPS: List<OutboxOp> =
            listOf(OutboxOp.QUEUE, OutboxOp.SHOW_PREFS, OutboxOp.BOOKMARK, OutboxOp.SAVED_EPISODE)

        private const val LISTENING_ON_KEY = "sync.listening.on"
        private const val ETAG_KEY = "sync.listening.etag"
        private const val QUEUE_KEYS_KEY = "sync.listening.queueKeys"
    }

    private class HeldListen(
        val account: AccountId,
        val stationId: String,
        val clientId: String,
        val startedAtMs: Long,
        val listenSeconds: Long,
        val stampMs: Long,
    )

    /**
     * As a data class, keys with equal fields compare equal inside collections.
     */
    private data class HoldKey(
        val account: AccountId,
        val kind: RecordKind,
        val id: String,
    )
}
