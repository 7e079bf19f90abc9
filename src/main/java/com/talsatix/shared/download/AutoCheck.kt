package com.talsatix.shared.download

import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer

fun classifyShowAnswer(answer: SyncAnswer, origin: String): ShowFetch = when (answer) {
    is SyncAnswer.Unreachable -> ShowFetch.Outage
    is SyncAnswer.Http -> when {
        // Rate limiting and server errors end the whole run as an outage; any other non-200 status
        // only skips this show.
        answer.status == 429 || answer.status >= 500 -> ShowFetch.Outage
        answer.status != 200 -> ShowFetch.Skip
        else -> parseShowPage(answer.body, origin)?.let { ShowFetch.Page(it) } ?: ShowFetch.Skip
    }
}

fun readShowPages(
    shows: List<Pair<String, String>>,
    fetch: (slug: String) -> ShowFetch,
): PageReadOutcome {
    val out = ArrayList<ShowPageRead>()
    var failed = 0
    // Only the first 50 shows are read per run.
    for ((id, slug) in shows.take(AUTO_MAX_SHOWS)) {
        // On an outage, reading stops at once and pages already read are dropped; that show adds
        // to the failed count.
        when (val r = fetch(slug)) {
            is ShowFetch.Outage -> return PageReadOutcome(AutoResult.OUTAGE, emptyList(), failed + 1)
            is ShowFetch.Skip -> failed++
            is ShowFetch.Page -> out.add(ShowPageRead(id, r.page))
        }
    }
    return PageReadOutcome(AutoResult.OK, out, failed)
}

/**
 * Source-local episodes are dropped, and so is any episode that episodePlayable maps to null.
 */
fun autoShowsOf(read: PageReadOutcome, nowMs: Long): List<AutoShow> =
    read.pages.map { r ->
        AutoShow(
            podcastId = r.podcastId,
            episodes = r.page.episodes
                .filterNot { isSourceLocalId(it.id) }
                .mapNotNull { episodePlayable(r.page.show.podcast, it, nowMs) },
        )
    }

fun runAutoCheck(
    shows: List<Pair<String, String>>,
    fetch: (slug: String) -> ShowFetch,
    nowMs: Long,
): AutoCheckOutcome {
    val read = readShowPages(shows, fetch)
    // An outage returns no shows, only the failures counted so far.
    if (read.result == AutoResult.OUTAGE) {
        return AutoCheckOutcome(AutoResult.OUTAGE, emptyList(), read.failed)
    }
    return AutoCheckOutcome(AutoResult.OK, autoShowsOf(read, nowMs), read.failed)
}

/**
 * One auto-download pass for [account]: checks [shows] through [fetch], plans the window of [count]
 * episodes per show within [capBytes] and [freeBytes], removes the plan's evictions, files its
 * episodes as AUTO downloads, marks them seen and bounds the seen set. Null when the check met an outage.
 */
fun runAutoDownload(
    store: LocalStore,
    account: AccountId,
    shows: List<Pair<String, String>>,
    fetch: (slug: String) -> ShowFetch,
    nowMs: Long,
    count: Int,
    capBytes: Long,
    freeBytes: Long,
    playingId: String? = null,
): AutoPlan? {
    val check = runAutoCheck(shows, fetch, nowMs)
    if (check.result == AutoResult.OUTAGE) return null
    val present = store.downloads(account).map { it.item.id }.toSet()
    val completed = store.completedEpisodes(account, check.shows.flatMap { s -> s.episodes.map { it.id } })
    val window = candidates(check.shows, count, present, store.autoSeen(account), completed)
    val plan = planAuto(window, autoSnapshot(store, account, playingId), capBytes, freeBytes)
    store.removeDownloads(account, plan.evict)
    plan.enqueue.forEach { store.putDownload(account, it, nowMs, DownloadOrigin.AUTO) }
    for (s in check.shows) store.markAutoSeen(account, s.podcastId, s.episodes.filter { it in plan.enqueue }.map { it.id }, nowMs)
    // The seen set is bounded to the shows followed and the episodes their pages still list.
    store.pruneAutoSeenShows(account, shows.map { it.first }.toSet())
    for (s in check.shows) store.pruneAutoSeen(account, s.podcastId, s.episodes.map { it.id }.toSet())
    return plan
}
