package com.talsatix.shared.store

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.feed.ParsedFeed
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.sources.FeedMeta
import com.talsatix.shared.sources.FeedSchedule
import com.talsatix.shared.sources.sourceLocalId
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.db.Source_episode
import com.talsatix.shared.sync.OutboxEntry

class LocalStore internal constructor(
    private val lock: StoreLock,
    private val db: TalsaTixDatabase,
) : AccountData {
    private var flushing = false

    /**
     * Insertion-ordered; deleteAccount removes the entries of the deleted account.
     */
    private val positionHolds = LinkedHashMap<HoldKey, HeldPosition>()

    private val listenHolds = ArrayList<HeldListen>()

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
            for (e in parsed.episodes.take(300)) {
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
                    e.published,
                    e.durationSeconds,
                    audio,
                    catalogArtwork(e.imageUrl.ifBlank { null }, "https://catalog.example"),
                    e.seasonNumber,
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
                nowMs + 1_800_000L,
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
        val wait = dueAfterMs ?: if (countsAsFailure) FeedSchedule.backoffMs(fails.toInt()) else 1_800_000L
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

    fun newestSourceEpisodes(showId: String, limit: Int = 50): List<Source_episode> =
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
                            episodeId = episodeId,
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
            positionHolds.keys.removeAll { it.account == account }
            listenHolds.removeAll { it.account == account }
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

    internal fun bookkeep(body: () -> Unit): Boolean = lock.withLock { commitWithRetry(body) }

    internal fun drainHolds() {
        lock.withLock { drainLocked() }
    }
}
