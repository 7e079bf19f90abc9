package com.talsatix.shared.sources

import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.library.FollowedFeed
import com.talsatix.shared.library.OpmlFeeds
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.sources.radiobrowser.StationPromoter
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.db.Source_feed
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport

/**
 * The followed-feeds [Source] behind one surface: the operator [SourcePolicy], the account's
 * followed set (the relay feed list merged with the personal feeds), [SourceRouter],
 * [FeedRefresher] with its [HostBudget], and the autopilot ([StationPromoter] promotes loved
 * stations, [IdentityResolver] resolves them).
 */
class FollowedSource(
    private val storeOf: () -> LocalStore,
    private val account: () -> AccountId,
    private val sync: SyncTransport,
    private val feeds: SourceTransport,
    private val nowMs: () -> Long,
    private val isDown: () -> Boolean = { false },
    private val log: (String) -> Unit = {},
    private val stationReader: () -> StationCatalogReader? = { null },
    /** Told of each followed feed whose episodes a [refresh] stored anew, once their ids are resolved. */
    private val parsed: (Source_feed) -> Unit = {},
) {
    private val store get() = storeOf()
    @Volatile
    private var policyMemo: SourcePolicy? = null
    @Volatile
    private var loaded = false

    private val router = SourceRouter(nowMs, ::policy, isDown)
    private val hosts = HostBudget(nowMs)
    // The store is fixed at first use here and in resolver, while the store getter calls storeOf()
    // on every access.
    private val refresher by lazy { FeedRefresher(store, feeds, router, ::policy, hosts, nowMs, log = log) }
    // Loved stations are looked up in the station catalog by their RadioBrowser uuid.
    private val promoter by lazy {
        // Given storeOf itself, so the promoter can reach whichever store is current.
        StationPromoter(storeOf, { uuid -> stationReader()?.byRbUuid(uuid) }, sync, nowMs, log)
    }
    private val resolver by lazy { IdentityResolver(store, sync, nowMs, log) }
    /** The account's personal feeds. */
    val personal by lazy { PersonalFeeds(sync, log) }

    // With no policy loaded, the catalog counts as enabled.
    fun catalogEnabled(): Boolean = policy()?.catalogEnabled ?: true

    /** The operator policy, loaded from the store on first use; no remote read. */
    fun currentPolicy(): SourcePolicy? = policy()

    /** The policy held in memory, without loading it. */
    fun cachedPolicy(): SourcePolicy? = policyMemo

    private fun policy(): SourcePolicy? {
        policyMemo?.let { return it }
        // The loaded flag stops a null load result from being read again from the store on every
        // call.
        if (!loaded) {
            policyMemo = SourcePolicyWire.load(store)
            loaded = true
        }
        return policyMemo
    }

    /** Re-reads the operator policy; a failed read keeps the current one. */
    fun refreshPolicy() {
        // A down host is not dialed.
        if (isDown()) return
        policyMemo = try {
            SourcePolicyWire.refresh(store, sync, nowMs())
        } catch (e: Exception) {
            // On failure, keep the held policy, loading it from the store if no load has happened
            // yet.
            policy()
        }
        // Set even when the result is null, so policy() does not fall back to a store load
        // afterwards.
        loaded = true
    }

    /** Runs the station promoter once; failures are logged and retried on the next call. */
    fun promote(acct: AccountId = account(), deadlineMs: Long = Long.MAX_VALUE) {
        // Only the device account promotes while the host is down.
        if (acct == AccountId.DEVICE || !isDown()) {
            try {
                promoter.runOnce(acct, deadlineMs)
            } catch (e: Exception) {
                log("promote failed")
            }
        }
    }

    /** One work unit: the policy refresh, the promoter, then (only if the source is active)
     *  the feed-list read, the feed refresh and the identity resolution. */
    fun refresh(budget: RefreshBudget) {
        refreshPolicy()
        val acct = account()
        // Promote before the feed-list read replaces the followed set.
        promote(acct, budget.deadlineMs)
        // The device account never touches the relay.
        if (acct == AccountId.DEVICE) return
        // Taken once, so the age check and the stored read time share a single timestamp.
        val now = nowMs()
        if (!active()) return
        if (!isDown()) readFeedList(acct, now)
        refresher.runOnce(acct, budget)
        // Identity resolution needs the relay, so it is skipped while the host is down.
        if (!isDown()) resolver.run(acct, budget.deadlineMs)
        store.sourceFeeds(acct).filter { it.last_outcome == "PARSED" && (it.fetched_at_ms ?: 0L) >= now }.forEach(parsed)
    }

    /** Active = not the device account and the feed source enabled by the policy (or no
     *  policy loaded). */
    fun active(): Boolean = account() != AccountId.DEVICE &&
        policy()?.let { it.enabled(Source.FEED) } ?: true

    private fun readFeedList(acct: AccountId, now: Long) {
        // A missing or non-numeric timestamp gives an age of Long.MAX_VALUE, which forces a read.
        val lastRead = store.setting(acct, READ_AT)?.toLongOrNull()
        // Re-read once a day, or sooner when the subscriptions hold shows the cached list lacks.
        val age = if (lastRead == null) Long.MAX_VALUE else now - lastRead
        val have = store.sourceFeeds(acct).map { it.show_id }.toSet()
        val subs = store.libraryRows(acct, LibraryList.SUBSCRIPTION)
            .filter { it.kind == RecordKind.SHOW }.map { it.id }.toSet()
        val stale = !have.containsAll(subs)
        // Skip only while the list is under a day old, not from the future, and not both stale and
        // at least ten minutes old. Read 30 minutes ago with a subscription missing from the
        // cache: re-read. Read 5 minutes ago: skip. A negative age from a clock set back forces a
        // read.
        if (age < LIST_MAX_AGE_MS && age >= 0 && !(stale && age >= LIST_RECHECK_MS)) return
        val followed = try {
            OpmlFeeds.parseFollowed(sync.exchange(OpmlFeeds.request(acct)))
        } catch (e: Exception) {
            // The cached list and READ_AT stay as they are, so the next refresh tries again.
            return // keep the cache; the next tick retries
        } ?: return // a failed read keeps the cache as well
        // The relay list replaces the whole set, so the personal feeds are appended again here.
        store.replaceSourceFeeds(acct, followed + personalFeeds(acct), now)
        store.putSetting(acct, READ_AT, now.toString(), false)
    }

    /** The account's personal feeds; when the read fails, the cached ones are kept. */
    private fun personalFeeds(acct: AccountId): List<FollowedFeed> {
        readPersonal(acct)?.let { return it }
        log("sources personal feeds list kept")
        return heldPersonal(acct)
    }

    /** One personal-feed list read, null when down or unparseable. */
    private fun readPersonal(acct: AccountId): List<FollowedFeed>? = try {
        PersonalFeeds.parseList(
            sync.exchange(
                SyncRequest(
                    acct,
                    "GET",
                    "/api/v2/user/personal-feeds",
                    jsonBody = null,
                    ifNoneMatch = null,
                    authenticated = true,
                ),
            ),
        )
    } catch (e: Exception) {
        null
    }

    /** The cached personal feeds, re-formed as the entry shape the merge appends. */
    private fun heldPersonal(acct: AccountId): List<FollowedFeed> = store.sourceFeeds(acct)
        .filter { isPersonalId(it.show_id) }
        .map { FollowedFeed(it.show_id, it.show_slug, it.show_title, it.feed_url) }

    /** Re-reads the personal-feed list and merges it with the cached other feeds right away,
     *  then refreshes if active. Returns true only on a successful read. */
    fun syncPersonal(budget: RefreshBudget): Boolean {
        val acct = account()
        if (acct == AccountId.DEVICE) return false
        if (isDown()) return false
        val personal = readPersonal(acct) ?: run {
            log("sources personal feeds sync failed")
            return false
        }
        // Only the personal entries are replaced. Relay-listed feeds stay as cached.
        val kept = store.sourceFeeds(acct)
            .filter { !isPersonalId(it.show_id) }
            .map { FollowedFeed(it.show_id, it.show_slug, it.show_title, it.feed_url) }
        store.replaceSourceFeeds(acct, kept + personal, nowMs())
        if (active()) refresher.runOnce(acct, budget)
        return true
    }

    /** Is `slug` a personal feed, judged by the cached feed row's id? */
    private fun isPersonalSlug(slug: String): Boolean = slug.startsWith("pf-") &&
        store.sourceFeedBySlug(account(), slug)?.show_id?.let(::isPersonalId) == true

    /** The cache-only page read. Without [anyAge] the row must have been fetched within
     *  [FRESH_MS] (unless the host is down); a feed URL the policy refuses is never served. */
    private fun localPage(slug: String, anyAge: Boolean): ShowPage? {
        val row = store.sourceFeedBySlug(account(), slug) ?: return null
        val ok = row.last_ok_at_ms ?: return null
        // A fetch time in the future falls outside 0..FRESH_MS, so it counts as not fresh. While
        // the host is down, a row of any age is served.
        if (!anyAge && !isDown() && nowMs() - ok !in 0..FRESH_MS) return null
        // With no policy loaded, the feed URL is still checked against a default policy rather
        // than left unchecked.
        val policy = policy() ?: SourcePolicy(0L)
        if (policy.check(Source.FEED, row.feed_url) != null) return null
        return localShowPage(row, store.newestSourceEpisodes(row.show_id))
    }

    /** The cached page of a personal feed, of any age. */
    fun personalPage(slug: String): ShowPage? {
        if (!isPersonalSlug(slug)) return null
        return localPage(slug, anyAge = true)
    }

    /** (showId, slug) of the account's personal feeds. */
    fun personalTargets(acct: AccountId): List<Pair<String, String>> = store.sourceFeeds(acct)
        .filter { isPersonalId(it.show_id) }
        .map { it.show_id to it.show_slug }

    /** Can this slug's show page be served fresh from the local store? */
    fun servable(slug: String): Boolean = active() && localPage(slug, anyAge = false) != null

    /** Pairs of (show id, slug), servable ones first, each group in its original order. */
    fun order(shows: List<Pair<String, String>>): List<Pair<String, String>> {
        if (!active()) return shows
        // partition keeps the input order within both groups.
        val (local, rest) = shows.partition { servable(it.second) }
        return local + rest
    }

    /** Wraps the server fetch: fresh local pages are served first, personal feeds are only
     *  served locally, and a server outage falls back to any cached page — or to a skip once
     *  some page has been served. */
    fun pageFetch(server: (String) -> ShowFetch): (String) -> ShowFetch {
        // Shared by every call of the returned function. After one page has been served, a later
        // outage with no cache becomes a skip rather than an outage.
        var served = 0
        return fetch@{ slug ->
            if (!active()) return@fetch server(slug)
            // A personal feed never goes to the server.
            if (isPersonalSlug(slug)) {
                return@fetch localPage(slug, anyAge = true)?.let {
                    served++
                    ShowFetch.Page(it)
                } ?: ShowFetch.Skip
            }
            val local = localPage(slug, anyAge = false)
            if (local != null) {
                served++
                return@fetch ShowFetch.Page(local)
            }
            when (val r = server(slug)) {
                is ShowFetch.Outage -> {
                    val old = localPage(slug, anyAge = true)
                    if (old != null) {
                        served++
                        ShowFetch.Page(old)
                    } else if (served > 0) {
                        ShowFetch.Skip
                    } else {
                        // Nothing has been served yet, so the outage is passed on.
                        r
                    }
                }
                is ShowFetch.Page -> {
                    served++
                    r
                }
                else -> r
            }
        }
    }

    private companion object {
        const val READ_AT = "sources.feeds.read_at_ms"
        /**
         * 24 h = 86,400,000 ms.
         */
        const val LIST_MAX_AGE_MS = 24 * 60 * 60 * 1000L
        /**
         * 10 min = 600,000 ms.
         */
        const val LIST_RECHECK_MS = 10 * 60 * 1000L
        /**
         * 2 h = 7,200,000 ms.
         */
        const val FRESH_MS = 2 * 60 * 60 * 1000L
    }
}
