package com.talsatix.shared.store

import com.talsatix.shared.library.decodeBookmarks
import com.talsatix.shared.library.decodeSaved
import com.talsatix.shared.library.encodeBookmarks
import com.talsatix.shared.library.encodeSaved
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.sources.rbUuidOf
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.ListeningPart
import com.talsatix.shared.sync.LocalListening
import com.talsatix.shared.sync.OutboxEntry
import com.talsatix.shared.sync.OutboxOp
import com.talsatix.shared.sync.PendingListening
import com.talsatix.shared.sync.ServerListening
import com.talsatix.shared.sync.key
import com.talsatix.shared.sync.mergeParts
import com.talsatix.shared.sync.queueKeysHash
import com.talsatix.shared.sync.seedListening

class LocalStore(
    private val clock: StoreClock,
    private val db: TalsaTixDatabase,
) : AccountData {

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

        fun keys(op: OutboxOp): HashSet<String> =
            all.filter { it.op == op.name }.mapTo(hashSetOf()) { it.entityKey }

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
            .filterValues { !it.isDefault() }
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
            val serverChangedOrError = effective.map { it.key() } != local.queue.map { it.key() }
            // The stored hash is always the server's queue keys, never the merged queue's keys.
            if (merged.queue != null || !serverChangedOrError) {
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

    companion object {
        /**
         * The op kinds that dropListening removes from the outbox.
         */
        private val LISTENING_OPS: List<OutboxOp> =
            listOf(OutboxOp.QUEUE, OutboxOp.SHOW_PREFS, OutboxOp.BOOKMARK, OutboxOp.SAVED_EPISODE)

        private const val LISTENING_ON_KEY = "sync.listening.on"
        private const val ETAG_KEY = "sync.listening.etag"
        private const val QUEUE_KEYS_KEY = "sync.listening.queueKeys"
    }
}
