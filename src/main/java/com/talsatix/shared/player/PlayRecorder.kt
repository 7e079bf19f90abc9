package com.talsatix.shared.player

import java.util.concurrent.Executor

/**
 * Stamps a play the moment playback actually begins. [current] arms whenever a non-null item is set,
 * [intent] re-arms on a pause, and [playing] records a play when the player starts while armed, then
 * disarms. [begin] runs on the calling thread; the [sink] write is handed to [store] fire-and-forget,
 * and any RuntimeException from the executor or the sink is swallowed so recording never breaks playback.
 */
class PlayRecorder(
    private val store: Executor,
    private val newId: () -> String,
    private val begin: (PlayableItem, Long, String) -> Unit,
    private val sink: (PlayableItem, Long, String) -> Unit,
    private val nowMs: () -> Long,
) {
    private var item: PlayableItem? = null
    private var armed = false

    /** The item now current (idle/stopped -> null). Arms when an item is set. */
    fun current(item: PlayableItem?) {
        this.item = item
        armed = item != null
    }

    /** The play intent. A pause re-arms, so the next start records a play. */
    fun intent(playWhenReady: Boolean) {
        // A play intent never arms; only a pause with a current item does.
        if (!playWhenReady) armed = item != null
    }

    /** Start/resume confirmed: the play begins -- stamp it and consume the arming. */
    fun playing(isPlaying: Boolean) {
        if (!isPlaying || !armed) return
        val now = item ?: return
        // Disarming before the callbacks means a repeated playing(true), without a pause or new
        // item, records nothing.
        armed = false
        val startedMs = nowMs()
        val id = newId()
        begin(now, startedMs, id)
        // Fire-and-forget write on the store executor; a throwing store must not reach the caller.
        try {
            store.execute {
                try {
                    // Same startedMs and id as begin, so both describe one play.
                    sink(now, startedMs, id)
                } catch (e: RuntimeException) {
                }
            }
        } catch (e: RuntimeException) {
            // Executor.execute can reject synchronously; swallow it too.
        }
    }
}
