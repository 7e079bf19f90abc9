package com.talsatix.shared.store

import com.talsatix.shared.library.decayed
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.player.playableId
import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.sources.rbUuidOf
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.db.Rb_station
import com.talsatix.shared.sync.OutboxOp
import kotlin.math.max
import kotlin.random.Random

class LocalStore(
    private val clock: StoreClock,
    private val random: Random,
    private val limits: StoreLimits = StoreLimits(),
    private val lock: StoreLock = StoreLock(),
    private val db: TalsaTixDatabase,
) : AccountData {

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
            if (account != AccountId.DEVICE && l.started_at_ms >= now - 2_592_000_000L) {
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
        db.rbStationQueries.pruneRbListens(nowMs - 2_592_000_000L)
        db.rbStationQueries.pruneRbStations(nowMs - 2_592_000_000L)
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
    private fun recentBody(account: AccountId, kind: RecordKind, id: String, descriptor: String, now: Long) {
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
}
