package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.sources.rbUuidOf
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.newStoreLock

/**
 * Looks up a failing radio station's current stream URL on RadioBrowser and
 * swaps it in. A try is made on a fatal HTTP failure or after
 * [FAILURES_BEFORE_TRY] attempts, at most once per station per [COOLDOWN_MS],
 * so a station that is genuinely gone settles into the normal error state
 * instead of looping.
 */
public class StationStreamRecovery(
    private val directory: RadioBrowserDirectory,
    private val reader: () -> StationCatalogReader?,
    private val store: () -> LocalStore,
    private val nowMs: () -> Long,
) {
    // guards [last], so the check and its record happen together
    private val lock = newStoreLock()
    /**
     * This maps item id to the time of its last recovery try.
     */
    private val last = HashMap<String, Long>()

    /** Records a try for the item when one is due; false when it is not. */
    public fun claim(item: PlayableItem, failure: StreamFailure, attempt: Int): Boolean {
        val now = nowMs()
        return lock.withLock {
            if (!shouldTry(item, failure, attempt, last[item.id], now)) return@withLock false
            last[item.id] = now
            // keep the map small by dropping entries past their cooldown
            if (last.size > 64) last.entries.removeAll { now - it.value > COOLDOWN_MS }
            true
        }
    }

    /** Returns the item with a fresh stream URL, or null when there is none. */
    public fun recover(item: PlayableItem): PlayableItem? {
        // Ids may carry a "radio:" prefix. Both forms resolve the same station.
        val id = item.id.removePrefix("radio:")
        val rb = rbUuidOf(id)
        // Without a direct RadioBrowser uuid, the catalogue is asked. A missing reader means no
        // uuids and no recovery.
        val uuids = if (rb != null) listOf(rb) else reader()?.rbUuidsOf(id) ?: emptyList()
        if (uuids.isEmpty()) return null
        // Only the first row with a different URL is considered. If that URL is rejected, no other
        // row is tried.
        val fresh = when (val a = directory.byUuids(uuids)) {
            is RbAnswer.Ok -> a.rows
                ?.firstOrNull { it.streamUrl != item.source.href }?.streamUrl
                ?.let { (parseSafeMediaUrl(it) as? SafeMediaUrlResult.Ok)?.url }
            else -> null
        } ?: return null
        // remember the new stream for this station
        if (rb != null) store().setRbStream(rb, fresh.href)
        return item.copy(source = fresh, resolvedAtMs = nowMs())
    }

    public companion object {
        /**
         * 30 minutes, which is 1,800,000 ms.
         */
        public const val COOLDOWN_MS: Long = 30 * 60 * 1000L
        public const val FAILURES_BEFORE_TRY: Int = 3

        public fun shouldTry(
            item: PlayableItem,
            failure: StreamFailure,
            attempt: Int,
            lastTriedMs: Long?,
            nowMs: Long,
        ): Boolean {
            if (item.kind != PlayableKind.RADIO) return false
            // A fatal HTTP failure tries at once. Anything else waits for the third attempt.
            if (failure != StreamFailure.HTTP_FATAL && attempt < FAILURES_BEFORE_TRY) return false
            // A try at 10:00 blocks until 10:30. A negative gap, where the clock went back, allows
            // a try.
            if (lastTriedMs != null && nowMs - lastTriedMs in 0 until COOLDOWN_MS) return false
            return true
        }
    }
}
