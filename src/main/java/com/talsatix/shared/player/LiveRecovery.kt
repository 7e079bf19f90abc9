package com.talsatix.shared.player

/**
 * Before blind-retrying, asks [recover] for a fresh playable item. The call runs through [net];
 * the answer is applied on [main] only if the CURRENT item is still this one and it is still
 * [wanted], otherwise the answer is dropped.
 */
class LiveRecovery(
    /** Produces a fresh item for a failed one, or null; invoked through [net]. */
    private val recover: (PlayableItem, StreamFailure, Int) -> PlayableItem?,
    private val net: (() -> Unit) -> Unit,
    private val main: (() -> Unit) -> Unit,
    private val current: () -> PlayableItem?,
    private val wanted: () -> Boolean,
    private val swap: (PlayableItem) -> Unit,
) {
    /**
     * Keyed by item id and never cleared, so each id gets at most MAX_ASKS refreshes for this
     * object's lifetime.
     */
    private val asks = HashMap<String, Int>()

    /** A failure just landed. [otherwise] runs when no refresh is due or the refresh came back
     *  empty — the caller's policy path. */
    fun failed(failure: StreamFailure, attempt: Int, otherwise: () -> Unit = {}) {
        // Reading and writing asks only inside main keeps that HashMap on one thread.
        main {
            val item = current()
            // Without a current item the asks count as spent.
            val spent = item?.let { asks[it.id] ?: 0 } ?: MAX_ASKS
            if (item != null && spent < MAX_ASKS && wanted()) {
                // Counted before the request is sent, so a failure during an in-flight request
                // already sees the raised count.
                asks[item.id] = spent + 1
                net {
                    val fresh = try {
                        // A throwing recover counts as an empty answer and leads to otherwise.
                        recover(item, failure, attempt)
                    } catch (_: RuntimeException) {
                        null
                    }
                    main {
                        // A non-null answer for an item that is no longer current or wanted runs
                        // neither swap nor otherwise.
                        when (fresh) {
                            // No fresh item: fall through to the caller's path.
                            null -> otherwise()
                            // A late answer is applied only to the still-current, still-wanted item.
                            else -> if (current()?.id == item.id && wanted()) swap(fresh)
                        }
                    }
                }
            } else {
                otherwise()
            }
        }
    }

    companion object {
        /** Refresh requests allowed per item id. */
        const val MAX_ASKS = 2
    }
}
