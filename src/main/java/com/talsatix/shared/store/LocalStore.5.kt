package com.talsatix.shared.store

import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.FollowedFeed
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.FeedMeta
import com.talsatix.shared.sources.FeedSchedule
import com.talsatix.shared.store.db.Download
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.db.Source_feed

/**
 * The local store over [TalsaTixDatabase]: downloads, settings, seen catalog records, the screen
 * render cache and source feeds. Reads and multi-step writes run under [lock].
 */
class LocalStore(
    private val clock: StoreClock,
    private val limits: StoreLimits,
    private val lock: StoreLock,
    private val db: TalsaTixDatabase,
) : AccountData {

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
            1_800_000L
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

}
