package com.talsatix.shared.library

import com.talsatix.shared.player.EnqueueOp
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.applyEnqueue
import com.talsatix.shared.player.enqueueOp
import com.talsatix.shared.player.queueAccepts

/** Default max new episodes a single refresh auto-queues. */
const val QUEUE_NEW_MAX = 5

/** Cap on the per-show "already surfaced" ledger. */
const val QUEUE_NEW_SEEN_CAP = 200

/** The ledger is a KV string: "v1\n<id>\n<id>…" newest-first. A value without the "v1" marker
 *  decodes as unseeded instead of as one absurd id. "" = cleared (unseeded). */
internal const val SEEN_CLEARED = ""

fun queueNewSeenKey(podcastId: String): String = "queue.new.seen." + podcastId

/**
 * The episodes to auto-queue for a just-refreshed show, oldest first.
 *
 * A null [baseline] (unseeded ledger) queues nothing. Otherwise only podcast episodes the queue
 * accepts, belonging to [showId] (or without a parent), and not in [baseline], [handled],
 * [completed] or [queued] are taken, each id once, at most [max] of the newest.
 */
fun newForQueue(
    showId: String,
    episodesNewestFirst: List<PlayableItem>,
    baseline: Set<String>?,
    handled: Set<String>,
    completed: Set<String>,
    queued: Set<String>,
    max: Int = QUEUE_NEW_MAX,
): List<PlayableItem> {
    // An unseeded ledger queues nothing, however many episodes qualify.
    if (baseline == null) return emptyList() // unseeded: queue nothing.
    // This takes the newest max matches, then reverses them: newest-first e5,e4,e3,e2 with max 2
    // gives e4,e5.
    return episodesNewestFirst
        .asSequence()
        .filter { it.kind == PlayableKind.PODCAST_EPISODE && queueAccepts(it) }
        .filter { it.ref?.parentId.let { p -> p == null || p == showId } }
        .filter {
            // Filtering comes before distinctBy and take, so excluded ids never use up the max.
            it.id !in baseline && it.id !in handled &&
                it.id !in completed && it.id !in queued
        }.distinctBy { it.id }
        .take(max)
        .toList()
        .asReversed()
}

/** Merge the fetched page's ids (newest first) ahead of the previous ledger, without duplicates,
 *  capped at [cap]. */
fun mergeSeen(
    previous: Collection<String>,
    pageIdsNewestFirst: List<String>,
    cap: Int = QUEUE_NEW_SEEN_CAP,
): List<String> = (pageIdsNewestFirst + previous).distinct().take(cap)

/** Decode a stored ledger value: `null` = unseeded, for a null value or anything without the "v1"
 *  marker (including [SEEN_CLEARED]); otherwise the non-empty ids, possibly none. */
fun decodeSeen(text: String?): List<String>? =
    text?.takeIf { it.startsWith("v1") }?.substring(2)?.split('\n')?.filter { it.isNotEmpty() }

/** Encode a ledger value. [encodeSeen] never emits [SEEN_CLEARED], so ""-write is unambiguous. */
fun encodeSeen(ids: Collection<String>): String = "v1" + ids.joinToString("") { "\n$it" }

/**
 * Queue [items] (oldest first) at [where] via the pure [enqueueOp] (dedupe + cap + the playing-item
 * exemption), rebasing [current] to the playing row's new index. Returns the new queue and how many
 * were added. A FULL refusal ends the fill; other refusals skip the item.
 */
fun enqueueMany(
    queued: List<PlayableItem>,
    current: Int,
    items: List<PlayableItem>,
    where: QueueWhere,
): Pair<List<PlayableItem>, Int> {
    var q = queued
    var cur = current
    var added = 0
    for (item in items) {
        // Items the queue rejects are skipped before enqueueOp, so they never end the fill.
        if (!queueAccepts(item)) continue
        // The id list is rebuilt on each pass so dedupe and cap see items added earlier in this
        // loop.
        when (val op = enqueueOp(q.map { it.id }, cur, item.id, where)) {
            is EnqueueOp.Refused ->
                if (op.result == EnqueueResult.FULL) break else continue
            is EnqueueOp.Unchanged -> continue
            else -> {
                // The playing id is read before the insert, because an insert ahead of it shifts
                // its index.
                val playing = q.getOrNull(cur)?.id
                q = applyEnqueue(q, op, item)
                // With no row at cur, cur is left as given.
                if (playing != null) cur = q.indexOfFirst { it.id == playing }
                // Unchanged and refused items are not counted.
                added++
            }
        }
    }
    return q to added
}
