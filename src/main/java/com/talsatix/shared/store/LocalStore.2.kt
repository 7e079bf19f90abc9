package com.talsatix.shared.store

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.library.recentKeyOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.OutboxOp
import com.talsatix.shared.sync.key
import com.talsatix.shared.sync.queueKeysHash
import kotlin.random.Random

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

    private class HeldPosition(val account: AccountId, val input: PositionInput, val stampMs: Long)

    private val positionHolds = linkedMapOf<HoldKey, HeldPosition>()

    private val listenHolds = ArrayList<HeldListen>()

    private var draining = false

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
        val kept = entries.take(500)
        return lock.withLock {
            val shared = listeningOn(account)
            val queueKeys = queueKeysHash(kept.map { key(it) })
            // Both hashes are built only from entries with a descriptor, because queue() skips
            // rows that lack one.
            val ordinaryChange = shared && queueKeys != queueKeysHash(queue(account).map { key(it) })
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
                    listenHolds.add(HeldListen(account, id, idempotencyKey, startedAtMs, 0L, now))
                    // The oldest held listen is evicted first, so at most 64 are kept.
                    while (listenHolds.size > MAX_HELD_LISTENS) listenHolds.removeAt(0)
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
        private val LISTENING_OPS = OutboxOp.entries.filter { it.isListening }
        /**
         * 4 MiB: 4 × 1,048,576 bytes.
         */
        private const val SPACE_TARGET_BYTES = 4_194_304L
        private const val SPACE_TARGET_RECORDS = 1000L
    }
}
