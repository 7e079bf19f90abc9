package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.RefreshResult

/**
 * The download failure→refresh policy: on a failed podcast EPISODE the item is
 * re-fetched once via [refresh]; when the fresh item's URL *changed*, the
 * replacement is started via [restart]. A fresh or same verdict without a URL
 * change re-queues via [readd]; any other verdict leaves it failed.
 *
 *  - [refresh]: fetch a fresh item + its verdict, reported on the callback
 *  - [restart]: start the replacement for a changed URL
 *  - [readd]:   re-queue the fresh item
 *  - [log]:     diagnostics for each refresh verdict
 */
class DownloadRetry(
    private val refresh: (PlayableItem, onDone: (RefreshResult, PlayableItem?) -> Unit) -> Unit,
    private val restart: (PlayableItem) -> Unit,
    private val readd: (PlayableItem) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Item ids already refreshed in the current failure streak; an id stays until rearm removes
     * it.
     */
    private val tried = HashSet<String>()

    /**
     * A download for [item] just failed. Refresh ONCE per failure streak — when the
     * source answers with a replacement whose URL differs from the dead one, queue
     * the fresh URL ([restart]); a fresh or same-URL verdict just re-queues ([readd]).
     * Any other verdict leaves it failed. [rearm] lets a later failure refresh again.
     */
    fun onFailed(item: PlayableItem) {
        // add returns false for an id already present, so a repeat failure before rearm does
        // nothing. Non-episode kinds never refresh.
        if (item.kind == PlayableKind.PODCAST_EPISODE && tried.add(item.id)) {
            refresh(item) { result, fresh ->
                val restarted = fresh != null &&
                    result == RefreshResult.FRESH &&
                    fresh.source.href != item.source.href
                // restarted is true only when fresh is non-null, so the !! cannot throw.
                if (restarted) restart(fresh!!)
                else if (fresh != null && (result == RefreshResult.FRESH || result == RefreshResult.SAME)) readd(fresh)
                // Every verdict is logged, including those that leave the item failed.
                log("refresh result=${result.name} restart=$restarted")
            }
        }
    }

    /** Forget that the item was tried, so a later failure refreshes again. */
    fun rearm(itemId: String) { tried.remove(itemId) }
}
