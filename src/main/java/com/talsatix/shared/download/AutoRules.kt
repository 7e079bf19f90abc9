package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem

/**
 * Auto-download decisions as pure functions — candidate selection, the
 * size budget, recycling, the thresholds.
 */

/** The count settings. */
val AUTO_COUNTS = listOf(1, 3, 5, 10)

/** Default count. */
const val AUTO_COUNT_DEFAULT = 3

/** The mobile cap settings, decimal GB. */
val AUTO_CAPS = listOf(1L, 2L, 5L, 10L).map { it * 1_000_000_000 }

/** Default mobile cap: 2 GB. */
const val AUTO_CAP_DEFAULT = 2_000_000_000L

/** Desktop has no UI for the cap — a fixed generous budget. */
const val DESKTOP_AUTO_CAP = 10_000_000_000L

const val AUTO_MAX_SHOWS = 50

const val AUTO_SETTING_ON = "autodl.on"
const val AUTO_SETTING_COUNT = "autodl.count"
const val AUTO_SETTING_CAP = "autodl.cap_bytes"

/** Per-account settings prefix, e.g. `autodl.off.AC_...`. */
const val AUTO_SETTING_OFF = "autodl.off."

/** Marks of the last successful check and of the last outage. */
const val AUTO_SETTING_CHECKED = "autodl.checked_at_ms"
const val AUTO_SETTING_OUTAGE = "autodl.outage_at_ms"

/** Feed-check spacing: ~4×/day. */
const val AUTO_CHECK_MS = 6L * 60 * 60 * 1000

/** Outage spacing: retry after 30 minutes instead. */
const val AUTO_RETRY_MS = 30L * 60 * 1000

/** CBR 128 kbps: bytes per second. */
const val AUTO_BYTES_PER_SECOND = 16_000L

/** The estimate when the feed has no duration. */
const val AUTO_UNKNOWN_ESTIMATE = 60_000_000L

/** The mobile stop-on-metered reason. */
const val STOP_METERED = 27649

/** Estimated download size from the feed duration, or a fixed estimate when
 *  the duration is missing or not positive. */
fun estimateBytes(durationMs: Long?): Long {
    // Only whole seconds count: 3,600,000 ms gives 3600 × 16,000 = 57,600,000 bytes, while 999 ms
    // gives 0 and so 0 bytes.
    return if (durationMs != null && durationMs > 0) (durationMs / 1000) * AUTO_BYTES_PER_SECOND else AUTO_UNKNOWN_ESTIMATE
}

/**
 * The downloadable window: per show the first [n] downloadable episodes,
 * round-robined across shows by rank, then by show order. [shows] is ordered
 * by the caller. Episodes in [present], [seen] or [completed] are skipped;
 * duplicates keep their first position.
 */
fun candidates(
    shows: List<AutoShow>,
    n: Int,
    present: Set<String>,
    seen: Set<String>,
    completed: Set<String>,
): List<PlayableItem> {
    val ranked = ArrayList<Triple<Int, Int, PlayableItem>>() // (rank, show, item)
    shows.forEachIndexed { show, s ->
        s.episodes
            .filter { downloadable(it) == null }
            .take(n.coerceAtLeast(0))
            .forEachIndexed { rank, item ->
                if (item.id !in present && item.id !in seen && item.id !in completed) {
                    ranked.add(Triple(rank, show, item))
                }
            }
    }
    // Sorts by rank, then by show index. With two shows A and B and n = 2, the order is A0, B0,
    // A1, B1.
    ranked.sortWith(compareBy({ it.first }, { it.second }))
    // This runs after sorting, so an episode listed by two shows keeps its earliest slot.
    return ranked.map { it.third }.distinctBy { it.id }
}

/** Bytes auto currently spends — the budget's single definition. */
fun autoUsage(items: List<AutoItem>): Long =
    items.sumOf {
        // Must stay equal to sizeOf. An unfinished item with no known total counts at least the 60
        // MB estimate.
        if (it.done) (it.bytesTotal ?: it.bytesDone) else maxOf(it.bytesDone, it.bytesTotal ?: AUTO_UNKNOWN_ESTIMATE)
    }

/** What an item eventually takes up — the same estimate used by the cap math. */
private fun sizeOf(i: AutoItem): Long =
    if (i.done) (i.bytesTotal ?: i.bytesDone)
    else maxOf(i.bytesDone, i.bytesTotal ?: AUTO_UNKNOWN_ESTIMATE)

/**
 * One feed check's additions: candidates in order, each entering while
 * it fits under [capBytes] AND leaves 200 MiB free — eviction first:
 * downloaded-and-completed, non-playing history, oldest first. A candidate
 * that can't make room is skipped, NOT a reason to stop: smaller episodes
 * further back may still fit. Never deletes without making room for that
 * same episode.
 *
 * [freeBytes] is the live free space before this check's actions.
 */
fun planAuto(
    candidates: List<PlayableItem>,
    items: List<AutoItem>,
    capBytes: Long,
    freeBytes: Long,
): AutoPlan {
    var usage = autoUsage(items)
    var free = freeBytes
    // Only finished, completed, non-playing downloads are evictable, oldest first.
    val evictable = ArrayDeque(
        items.filter { it.done && it.completed && !it.playing }
            .sortedWith(compareBy({ it.doneAtMs }, { it.itemId })),
    )
    val enqueue = ArrayList<PlayableItem>()
    val evict = ArrayList<String>()
    var held = AutoHeld.NONE
    for (c in candidates) {
        val estimate = estimateBytes(c.durationMs)
        // Trial eviction: this candidate may spend only what it frees for
        // itself — a too-big episode further back must not be able to recycle
        // earlier finds out of existence in vain. Commit on fit, else discard.
        var tentativeUsage = usage
        var tentativeFree = free
        val taken = ArrayList<AutoItem>()
        // Works on a copy, so items tried for a skipped candidate stay evictable for later
        // candidates.
        val pool = ArrayDeque(evictable)
        // Eviction only answers the cap. A shortfall of disk space alone never deletes anything.
        while (tentativeUsage + estimate > capBytes && pool.isNotEmpty()) {
            val e = pool.removeFirst()
            taken.add(e)
            tentativeUsage -= sizeOf(e)
            tentativeFree += sizeOf(e)
        }
        when {
            // The cap is tested before space. held keeps the last hold reason, and a later success
            // does not reset it.
            tentativeUsage + estimate > capBytes -> held = AutoHeld.CAP
            // 209,715,200 bytes is the 200 MiB that must stay free after this download.
            tentativeFree - estimate < DOWNLOAD_MIN_FREE_BYTES -> held = AutoHeld.SPACE
            else -> {
                // Trial evictions are committed only here, once the candidate is enqueued.
                for (e in taken) {
                    evictable.remove(e)
                    evict.add(e.itemId)
                }
                usage = tentativeUsage + estimate
                free = tentativeFree - estimate
                enqueue.add(c)
            }
        }
    }
    return AutoPlan(enqueue, evict, held)
}

/**
 * Cap trimming: queued and partial items stop downloading and become the
 * most eligible evictions, then completed, then other saved items, each
 * oldest first; the playing item is excluded.
 * Returns the ids to delete; empty when usage is within the cap.
 */
fun limitPlan(items: List<AutoItem>, capBytes: Long): List<String> {
    var usage = autoUsage(items)
    // At or under the cap, nothing is trimmed.
    if (usage <= capBytes) return emptyList()
    // Partials first, then completed episodes, then saved but unfinished ones.
    val order = items.filter { !it.playing }.sortedWith(
        compareBy({ if (!it.done) 0 else if (it.completed) 1 else 2 }, { it.doneAtMs }, { it.itemId }),
    )
    val out = ArrayList<String>()
    // The playing item is never listed, so usage can stay above the cap when the other items do
    // not free enough.
    for (i in order) {
        if (usage <= capBytes) break
        out.add(i.itemId)
        usage -= sizeOf(i)
    }
    return out
}

/** Is a feed check due? Every 6 hours, or every 30 minutes after a recent outage. */
fun checkDue(lastOkMs: Long?, lastOutageMs: Long?, nowMs: Long): Boolean {
    // A fetch outage retries on its own after 30 minutes. Only a failure
    // after the last success counts — outage followed by a success is forgiven.
    if (lastOutageMs != null && (lastOkMs == null || lastOutageMs > lastOkMs)) {
        val since = nowMs - lastOutageMs
        // A negative gap, from a clock set back, counts as due so that a clock change cannot stall
        // checks.
        return since < 0 || since >= AUTO_RETRY_MS
    }
    // No success yet and no pending outage means a check is due now.
    if (lastOkMs == null) return true
    val since = nowMs - lastOkMs
    return since < 0 || since >= AUTO_CHECK_MS
}
