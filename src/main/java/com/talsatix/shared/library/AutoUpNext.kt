package com.talsatix.shared.library

import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.queueAccepts
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind

/**
 * What to suggest when the user has nothing queued, or where the queue ends.
 *
 * It suggests only what the *user* chose: a show they follow, an episode or book they
 * started. Never something recorded or live. A [Dismissal] excludes an item until it is
 * played again after the dismissal.
 *
 * Pure: everything it needs comes in through [AutoInput].
 */

/** Resumes played within this many days come before new episodes; older ones come after. */
public const val AUTO_RECENT_DAYS: Int = 3

/** How far back, in days, an episode resume is still considered. */
public const val AUTO_RESUME_EPISODE_DAYS: Int = 30
/** How far back, in days, a book resume is still considered. */
public const val AUTO_RESUME_BOOK_DAYS: Int = 60

/** New episodes are speculative — cap how many any one show contributes. */
public const val AUTO_NEW_PER_SHOW: Int = 2

/** New episodes published longer ago than this many days are not suggested. */
public const val AUTO_NEW_DAYS: Int = 7

/** Default number of suggestions returned by [autoUpNext]. */
public const val AUTO_CAP: Int = 20

private const val DAY_MS: Long = 86_400_000L

/**
 * The suggested additions: RESUME (recent) → NEW → RESUME (older) → BOOK,
 * de-duplicated by id and capped at [cap].
 */
public fun autoUpNext(input: AutoInput, cap: Int = AUTO_CAP): List<AutoItem> {
    // Latest dismissal per id; [maxOf] keeps the newest if the caller listed an id twice.
    val dismissedAtMs = HashMap<String, Long>()
    for (d in input.dismissed) dismissedAtMs[d.id] = maxOf(d.atMs, dismissedAtMs[d.id] ?: Long.MIN_VALUE)

    /**
     * Not playing now, not already queued or completed, accepted by the queue,
     * not live and not a recording.
     */
    fun eligible(item: PlayableItem): Boolean = when {
        item.id == input.currentId -> false
        item.id in input.userIds -> false
        item.id in input.completed -> false
        !queueAccepts(item) -> false
        item.kind.isLive -> false
        item.isRecording -> false
        else -> true
    }

    /** Whether an episode counts as played, judged by its stored position. */
    fun played(item: PlayableItem): Boolean {
        val ref = item.ref ?: return false
        if (ref.kind != RecordKind.EPISODE) return false
        val p = input.position(RecordKind.EPISODE, ref.id)
        return episodeState(p?.positionMs, p?.durationMs ?: item.durationMs,
            completed = p?.completed ?: false) == EpisodeState.Played
    }

    // RESUME + BOOK: the store answers resumability directly, so recents is just a
    // window in which to consider them.
    val resume = mutableListOf<Pair<PlayableItem, Long>>()
    val books = mutableListOf<Pair<PlayableItem, Long>>()
    val bookSeen = mutableSetOf<String>()
    // Newest first, id breaking ties, so the order and which chapter claims a book are
    // deterministic.
    for (e in input.recents.sortedWith(compareByDescending<RecentEntry> { it.playedAtMs }.thenBy { it.id })) {
        // Books and chapters resume as books; kinds other than episodes are skipped.
        val isBook = e.kind == RecordKind.BOOK || e.kind == RecordKind.CHAPTER
        if (!isBook && e.kind != RecordKind.EPISODE) continue
        val window = if (isBook) AUTO_RESUME_BOOK_DAYS else AUTO_RESUME_EPISODE_DAYS
        // The Int window widens to Long when multiplied, e.g. 30 × 86,400,000 = 2,592,000,000 ms,
        // past Int's range.
        if (input.nowMs - e.playedAtMs > window * DAY_MS) continue
        val row = historyRowOf(e) ?: continue
        val item = row.item ?: continue  // no longer resolvable
        // A chapter of a book already counted appends nothing.
        if (isBook && item.ref?.parentId?.let { !bookSeen.add(it) } == true) continue
        if (!eligible(item)) continue
        val pos = input.position(e.kind, e.id) ?: continue
        if (!inProgress(pos)) continue
        if (!isBook && played(item)) continue
        // Dismissed and not played since.
        val dismissedAt = dismissedAtMs[item.id]
        // Strictly after: a play with the same timestamp as the dismissal still counts as
        // dismissed, so only a later play brings the item back.
        if (dismissedAt != null && e.playedAtMs <= dismissedAt) continue
        if (isBook) books.add(item to e.playedAtMs) else resume.add(item to e.playedAtMs)
    }

    // NEW EPISODES: followed, un-started, fresh.
    val byShow = mutableMapOf<String, Int>()
    val newEpisodes = mutableListOf<Pair<PlayableItem, LatestEpisode>>()
    // Newest first, so the per-show cap below keeps each show's most recent episodes.
    for (e in input.latest.sortedWith(compareByDescending<LatestEpisode> { it.publishedMs }.thenBy { it.episode.id })) {
        if (e.showId !in input.followed) continue
        if (input.newEpisodes(e.showId) != NewEpisodes.LIBRARY) continue
        if (input.nowMs - e.publishedMs > AUTO_NEW_DAYS * DAY_MS) continue
        val item = episodePlayable(e.podcast, e.episode, input.nowMs) ?: continue
        if (!eligible(item)) continue
        // Any dismissal excludes a new episode, whatever its time, since an untouched episode has
        // no later play that could lift it.
        if (item.id in dismissedAtMs) continue
        if (played(item)) continue
        // Genuinely untouched — actively-listened is RESUME's (no duplicate across tiers).
        val pos = input.position(RecordKind.EPISODE, e.episode.id)
        if (pos != null && inProgress(pos)) continue
        val n = byShow[e.showId] ?: 0
        if (n >= AUTO_NEW_PER_SHOW) continue
        byShow[e.showId] = n + 1
        newEpisodes.add(item to e)
    }
    // Priority order is `pins` (first = highest); the first index of each show wins.
    val rank = HashMap<String, Int>()
    // Shows absent from pins rank Int.MAX_VALUE, after every pinned show, and are then ordered
    // newest first.
    for (i in input.pins.indices) rank.getOrPut(input.pins[i]) { i }
    val newOrdered = newEpisodes
        .sortedWith(compareBy<Pair<PlayableItem, LatestEpisode>> { rank[it.second.showId] ?: Int.MAX_VALUE }
            .thenByDescending { it.second.publishedMs })
        .map { it.first }

    // Offline, downloaded items come first.
    fun inOfflineOrder(items: List<PlayableItem>): List<PlayableItem> =
        if (input.online) items
        else items.sortedBy {
            // sortedBy is stable, so within downloaded and not-downloaded items the tier's order
            // is kept.
            if (it.id in input.downloaded) 0 else 1
        }

    // Exactly three days old still counts as recent; the next line takes the strict complement, so
    // no resume is lost or doubled.
    val recentResume = resume.filter { input.nowMs - it.second <= AUTO_RECENT_DAYS * DAY_MS }.map { it.first }
    val otherResume = resume.filter { input.nowMs - it.second > AUTO_RECENT_DAYS * DAY_MS }.map { it.first }

    val out = mutableListOf<AutoItem>()
    inOfflineOrder(recentResume).forEach { out.add(AutoItem(it, AutoReason.RESUME)) }
    inOfflineOrder(newOrdered).forEach { out.add(AutoItem(it, AutoReason.NEW)) }
    inOfflineOrder(otherResume).forEach { out.add(AutoItem(it, AutoReason.RESUME)) }
    inOfflineOrder(books.map { it.first }).forEach { out.add(AutoItem(it, AutoReason.BOOK)) }

    // De-dupe by id, keep order, cap.
    val deduped = out.distinctBy { it.item.id }
    // A negative cap yields an empty list instead of throwing.
    return deduped.take(cap.coerceAtLeast(0))
}

/** Storage key for the Auto-Up-Next setting. */
public const val QUEUE_AUTO_KEY: String = "queue.auto"
/** Storage key for the dismissals, as written by [encodeDismissed]. */
public const val QUEUE_AUTO_DISMISSED_KEY: String = "queue.auto.dismissed"

// ── Dismissal store persistence ──────────────────────────────────────────────
//
// The dismissals are stored as one string: `v1` then a line per entry, `id<TAB>atMs`.

/** The most dismissals kept; the oldest go first. */
public const val AUTO_DISMISSED_CAP: Int = 500

private const val DISMISSED_HEADER = "v1"

/** Newest first, capped, sanitized. Pure. */
public fun encodeDismissed(list: List<Dismissal>): String {
    val rows = list
        // A tab or newline in an id would corrupt the text record.
        .filter { it.id.isNotEmpty() && '\t' !in it.id && '\n' !in it.id }
        .sortedByDescending { it.atMs }
        .distinctBy { it.id }
        .take(AUTO_DISMISSED_CAP)
    return buildString {
        append(DISMISSED_HEADER)
        for (d in rows) {
            append('\n').append(d.id).append('\t').append(d.atMs)
        }
    }
}

/**
 * Reads back; anything it doesn't understand is dropped one line at a time, and an
 * unknown header reads as empty (a format we can't parse must not be guessed at).
 */
public fun decodeDismissed(text: String?): List<Dismissal> {
    if (text.isNullOrEmpty()) return emptyList()
    val lines = text.split('\n')
    // split always returns at least one element, so first() cannot throw here.
    if (lines.first() != DISMISSED_HEADER) return emptyList()
    return lines.drop(1).mapNotNull { line ->
        val tab = line.indexOf('\t')
        // Rejects lines with no tab and lines with an empty id; extra text after the timestamp
        // fails toLongOrNull and drops the line.
        if (tab <= 0) null
        else line.substring(tab + 1).toLongOrNull()?.let { at -> Dismissal(line.substring(0, tab), at) }
    }.take(AUTO_DISMISSED_CAP)
}
