/*
 * Refreshes one account's due followed feeds in a single bounded run. runOnce loads due rows from
 * the store and reorders them by host. It then walks a queue, checking the deadline, the feed
 * count, the run and per-host byte budgets, policy refusals and host leases before each fetch.
 * fetchOne does the conditional GET, commits the outcome to the store and returns the bytes to
 * charge. Both methods update one shared Counts, which becomes the RefreshReport, and every
 * acquired host lease is released in a finally after its fetch.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.auth.sha256
import com.talsatix.shared.feed.FeedError
import com.talsatix.shared.feed.ParsedFeed
import com.talsatix.shared.feed.RssParser
import com.talsatix.shared.platform.ocSleepMs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.db.Source_feed

/**
 * Refreshes due followed feeds. Scans due followed shows, round-robins
 * across hosts, respects the run budget, the per-host leases and the
 * capability/circuit governors, and commits each outcome.
 */
class FeedRefresher(
    private val store: LocalStore,
    private val transport: SourceTransport,
    private val router: SourceRouter,
    private val policy: () -> SourcePolicy?,
    private val hosts: HostBudget,
    private val nowMs: () -> Long,
    private val sleepMs: (Long) -> Unit = ::ocSleepMs,
    private val log: (line: String) -> Unit = { _ -> },
) {
    fun runOnce(account: AccountId, budget: RefreshBudget): RefreshReport {
        val c = Counts()
        // A device account, or a router that disallows direct refresh, ends the run with stop OFF
        // before the store is read.
        if (account == AccountId.DEVICE || !router.directAllowed(Capability.FOLLOWED_FEED_REFRESH)) {
            c.stop = StopReason.OFF
            return finish(c)
        }
        // Twice maxFeeds rows are loaded because denied, metered-skipped and host-exhausted rows
        // do not count toward maxFeeds, so spare rows can still fill the attempts.
        val due = store.dueSourceFeeds(account, nowMs(), budget.maxFeeds * 2)
        // Round-robin across hosts so one heavy publisher cannot starve
        // the rest (its rows interleave behind everyone else's).
        val queue = ArrayDeque(roundRobin(due))
        // Bytes charged per host in this run, checked against maxHostBytes.
        val hostBytes = HashMap<String, Long>()
        var attempted = 0
        // Counts consecutive rows put back because their host lease was busy; any other outcome
        // resets it to 0.
        var blocked = 0
        try {
            while (true) {
                if (queue.isEmpty()) break
                if (c.stop != StopReason.NONE) break
                if (nowMs() >= budget.deadlineMs) { c.stop = StopReason.DEADLINE; break }
                // attempted grows only when a row reaches fetchOne.
                if (attempted >= budget.maxFeeds) break
                val row = queue.removeFirst()
                val url = SourceUrl.parse(row.feed_url)
                val host = url?.host
                // An unparseable URL or one with no host is refused as HOST; with no policy
                // available, SourcePolicy(0L) does the check.
                val refusal = if (url?.host == null) RefusalReason.HOST
                              else (policy() ?: SourcePolicy(0L)).check(Source.FEED, row.feed_url)
                if (refusal != null) {
                    // Refused URL: not scheduled, with a one-day minimum wait.
                    store.commitFeedFailure(account, row.show_id, "DENIED", nowMs(), countsAsFailure = false,
                                            dueAfterMs = FeedSchedule.DENIED_MS)
                    c.denied++
                    blocked = 0
                    continue
                }
                // Not null here, since a null host already produced a HOST refusal above.
                val h = host!!
                // Without bulk allowance, skip feeds last known to be large.
                if (!budget.bulkAllowed && (row.body_bytes ?: 0L) > METERED_FEED_BYTES) {
                    c.skippedMetered++
                    blocked = 0
                    continue
                }
                // For example, maxBytes 10_000_000 with 9_500_000 already charged leaves 500_000.
                val bytesLeft = budget.maxBytes - c.bytes
                if (bytesLeft <= 0) { c.stop = StopReason.BYTES; break }
                val hostLeft = budget.maxHostBytes - (hostBytes[h] ?: 0L)
                // Nothing is committed here, so the feed stays due for a later run.
                if (hostLeft <= 0) { blocked = 0; continue } // host budget spent — drop for this run
                // A busy host sends the row to the back of the queue instead of waiting on it.
                if (!hosts.tryAcquire(h)) {
                    queue.addLast(row)
                    // Every queued row is blocked: wait for the earliest
                    // host retry (capped, bounded by the deadline), else end.
                    blocked++
                    if (blocked >= queue.size) {
                        // With three rows all on busy hosts, blocked reaches 3 when the queue size
                        // is 3, and the run sleeps for the shortest host wait, at most 2 seconds.
                        val wait = queue.minOf { hostWait(it) }.coerceAtMost(2_000)
                        if (nowMs() + wait >= budget.deadlineMs) { c.stop = StopReason.DEADLINE; break }
                        sleepMs(wait)
                        blocked = 0
                    }
                    continue
                }
                blocked = 0
                try {
                    // Leaves one second before the deadline and caps the timeout at 30 s: a
                    // deadline 10 s away gives 9_000 ms, while 3.5 s away gives 2_500 ms, which is
                    // below MIN_TIMEOUT_MS and stops the run.
                    val timeout = minOf(30_000L, budget.deadlineMs - nowMs() - 1_000)
                    if (timeout < MIN_TIMEOUT_MS) { c.stop = StopReason.DEADLINE; break }
                    // The result is at most MAX_FEED_BYTES, so toInt below keeps the value.
                    val byteLimit = minOf(MAX_FEED_BYTES, minOf(bytesLeft, hostLeft))
                    attempted++
                    c.fetched++
                    val got = fetchOne(account, row, h, byteLimit.toInt(), timeout.toInt(), limited = !budget.bulkAllowed, c = c)
                    c.bytes += got
                    hostBytes[h] = (hostBytes[h] ?: 0L) + got
                    // Once the router reports the feed circuit open after this fetch, the run ends
                    // with stop CIRCUIT.
                    if (router.isOpen(Source.FEED)) { c.stop = StopReason.CIRCUIT; break }
                } finally {
                    hosts.release(h)
                }
            }
        } finally {
            // Runs on every exit from the loop, including a thrown exception, so the tallies are
            // logged.
            log(
                "sources run feeds=${c.fetched} notmod=${c.notModified} parsed=${c.parsed} " +
                    "failed=${c.failed} denied=${c.denied} metered=${c.skippedMetered} " +
                    "bytes=${c.bytes} stop=${c.stop}",
            )
        }
        return c.report()
    }

    /**
     * One conditional GET and the commit of its outcome.
     * Returns the bytes charged to the budget.
     */
    private fun fetchOne(
        account: AccountId,
        row: Source_feed,
        host: String,
        cap: Int,
        timeoutMs: Int,
        limited: Boolean,
        c: Counts,
    ): Long {
        // After an unchanged or date-only outcome, send only the date validator.
        val dateOnly = row.etag != null &&
            row.last_modified != null &&
            (row.last_outcome == "UNCHANGED" || row.last_outcome == "NOT_MODIFIED_DATE")
        // If-Modified-Since is sent whenever a date is stored; the ETag is left out only in the
        // date-only case.
        val answer = transport.fetch(
            SourceRequest(
                url = row.feed_url,
                ifNoneMatch = if (dateOnly) null else row.etag,
                ifModifiedSince = row.last_modified,
                accept = ACCEPT,
                maxBytes = cap,
                timeoutMs = timeoutMs,
            ),
        )
        val now = nowMs()
        when (answer) {
            is SourceAnswer.NotModified -> {
                router.succeeded(Source.FEED)
                // Keeps the validators from the answer, stores no hash or size, and charges 0
                // bytes.
                val meta = FeedMeta(etag = answer.etag, lastModified = answer.lastModified,
                                    bodySha256 = null, bodyBytes = null)
                store.commitFeedNotModified(account, row.show_id, meta,
                    if (dateOnly) "NOT_MODIFIED_DATE" else "NOT_MODIFIED", now)
                c.notModified++
                return 0
            }
            is SourceAnswer.Ok -> {
                router.succeeded(Source.FEED)
                val bytes = answer.body.size.toLong()
                // Lowercase hex SHA-256 of the body, compared with the stored body_sha256.
                val hash = hex(sha256(answer.body))
                val meta = FeedMeta(etag = answer.etag, lastModified = answer.lastModified,
                                    bodySha256 = hash, bodyBytes = bytes)
                // Unchanged body: no reparse.
                if (hash == row.body_sha256) {
                    store.commitFeedNotModified(account, row.show_id, meta, "UNCHANGED", now)
                    c.unchanged++
                    return bytes
                }
                val feed: ParsedFeed = try {
                    // Relative links are resolved against finalUrl rather than the requested
                    // feed_url.
                    RssParser.parse(answer.body, answer.finalUrl)
                } catch (e: FeedError) {
                    // A parse failure counts as a failure but still charges the downloaded bytes.
                    store.commitFeedFailure(account, row.show_id, "FEED_INVALID", now, countsAsFailure = true)
                    c.failed++
                    return bytes
                }
                store.commitFeedParsed(account, row.show_id, meta, feed, now)
                c.parsed++
                return bytes
            }
            is SourceAnswer.Refused -> {
                when (answer.reason) {
                    RefusalReason.SIZE -> {
                        // A cap below the feed limit came from the run or host budget, so the
                        // feed's size is unknown: charge the cap and leave the feed due.
                        if (cap < MAX_FEED_BYTES) return cap.toLong()
                        // Charge the full cap and record cap+1 as the observed size.
                        store.commitFeedFailure(account, row.show_id, "TOO_LARGE", now, countsAsFailure = !limited,
                                                bodyBytes = cap + 1L)
                        c.failed++
                        return cap.toLong()
                    }
                    RefusalReason.REDIRECT -> {
                        // A refused redirect counts as a failure and charges no bytes.
                        store.commitFeedFailure(account, row.show_id, "REDIRECT", now, countsAsFailure = true)
                        c.failed++
                        return 0
                    }
                    else -> {
                        // Any other refusal reason is committed the same way as a policy denial in
                        // runOnce.
                        store.commitFeedFailure(account, row.show_id, "DENIED", now, countsAsFailure = false,
                                                dueAfterMs = FeedSchedule.DENIED_MS)
                        c.denied++
                        return 0
                    }
                }
            }
            is SourceAnswer.Failed -> {
                val outcome = when (answer.kind) {
                    FailureKind.TIMEOUT -> "TIMEOUT"
                    FailureKind.CONNECTION -> "CONNECTION"
                    FailureKind.HTTP -> "HTTP"
                }
                // HTTP failures do not report to the router; timeouts and connection failures do.
                if (answer.kind != FailureKind.HTTP) router.failed(Source.FEED)
                store.commitFeedFailure(account, row.show_id, outcome, now, countsAsFailure = true)
                c.failed++
                return 0
            }
        }
    }

    /** Takes one row per host per round, keeping the order within a host. */
    private fun roundRobin(rows: List<Source_feed>): List<Source_feed> {
        // Hosts keep the order in which they first appear in the due rows, and rows with no
        // parsable host share the "" key.
        val byHost = LinkedHashMap<String, ArrayDeque<Source_feed>>()
        for (r in rows) {
            val host = SourceUrl.parse(r.feed_url)?.host ?: ""
            byHost.getOrPut(host) { ArrayDeque() }.addLast(r)
        }
        val out = ArrayList<Source_feed>(rows.size)
        // Each pass takes at least one row while rows remain, so the loop ends; hosts A, A, B give
        // A, B, A.
        while (out.size < rows.size) {
            for (q in byHost.values) {
                if (q.isNotEmpty()) out.add(q.removeFirst())
            }
        }
        return out
    }

    private fun hostWait(row: Source_feed): Long {
        // A row with no host gives a wait of 0.
        val host = SourceUrl.parse(row.feed_url)?.host ?: return 0
        val retry = hosts.retryAfterMs(host)
        // A retry of Long.MAX_VALUE becomes 2_000 ms, the same cap runOnce applies.
        return if (retry == Long.MAX_VALUE) 2_000 else retry
    }

    private fun hex(bytes: ByteArray): String {
        val hexChars = "0123456789abcdef"
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns a signed byte such as -81 into 175 (0xAF), which becomes "af".
            val v = b.toInt() and 0xFF
            sb.append(hexChars[v ushr 4]).append(hexChars[v and 0x0F])
        }
        return sb.toString()
    }

    private fun finish(c: Counts): RefreshReport {
        // Used only for early exits before any row is loaded, so every count is logged as 0.
        log("sources run feeds=0 notmod=0 parsed=0 failed=0 denied=0 metered=0 bytes=0 stop=${c.stop}")
        return c.report()
    }

    // Mutable tallies shared by runOnce and fetchOne for a single run.
    private class Counts {
        var fetched = 0
        var notModified = 0
        var parsed = 0
        var unchanged = 0
        var failed = 0
        var denied = 0
        var skippedMetered = 0
        var bytes = 0L
        var stop: StopReason = StopReason.NONE
        /**
         * The arguments follow RefreshReport's constructor order.
         */
        fun report() = RefreshReport(fetched, notModified, parsed, unchanged, failed,
                                     denied, skippedMetered, bytes, stop)
    }

    private companion object {
        /**
         * Quality values rank RSS and Atom first, then generic XML, then anything else.
         */
        const val ACCEPT =
            "application/rss+xml, application/atom+xml, application/xml;q=0.9, text/xml;q=0.8, */*;q=0.5"
        /**
         * 16 MiB (16 × 1024 × 1024), the largest cap for a single feed.
         */
        const val MAX_FEED_BYTES = 16_777_216L
        /**
         * 1 MiB: feeds whose last recorded body was larger are skipped without bulk allowance.
         */
        const val METERED_FEED_BYTES = 1_048_576L
        // A smaller remaining timeout ends the run.
        const val MIN_TIMEOUT_MS = 3_000L
    }
}
