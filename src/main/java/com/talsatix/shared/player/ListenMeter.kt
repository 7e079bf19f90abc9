package com.talsatix.shared.player

import com.talsatix.shared.library.recentKeyOf
import java.util.concurrent.Executor

/**
 * Turns "what is playing right now" plus "is the transport playing" into listen-time ticks.
 *
 *  * Only radio items with a station key open a session; anything else leaves no tick.
 *  * While playing, a heartbeat is scheduled through [schedule] at each whole minute of
 *    counted time; pausing settles the counted time and cancels the heartbeat.
 *  * Heartbeats, the final listen record and the stop signal are posted to [store]; the
 *    start signal is delivered on the caller's thread as part of the state change it reports.
 *
 * [end] flushes and tears down.
 */
class ListenMeter(
    private val store: Executor,
    private val sink: ListenSink,
    private val elapsedMs: () -> Long,
    private val schedule: (delayMs: Long, action: Runnable) -> Runnable,
) {
    /**
     * Null whenever the current item is not radio with a station key; every public call then does
     * nothing.
     */
    private var session: Session? = null

    /** A session that never started [playing] sends no playing signal, neither at start nor at end. */
    private class Session(val listenId: String, val stationId: String, val startedAtMs: Long) {
        var playedMs = 0L
        /**
         * Non-null only while counting. It holds the elapsedMs reading when playback last resumed.
         */
        var since: Long? = null
        var cancel: Runnable? = null
        /**
         * Makes sure playing(true) is sent at most once per session, and playing(false) only when
         * it was.
         */
        var signalled = false
    }

    /** [item] just became the transport's item. Ends whatever session was running, then opens
     *  a listen session if the item is radio with a station key. */
    fun begin(item: PlayableItem, startedAtMs: Long, listenId: String) {
        // Flushes the previous session first, so switching to a non-radio item still finalises the
        // old listen.
        end()
        if (item.kind != PlayableKind.RADIO) return
        val stationId = recentKeyOf(item)?.second ?: return
        session = Session(listenId, stationId, startedAtMs)
    }

    fun playing(isPlaying: Boolean) {
        val s = session ?: return
        if (isPlaying) {
            // Already counting. Resetting since here would lose the running interval and arm a
            // second heartbeat.
            if (s.since != null) return
            s.since = elapsedMs()
            arm(s)
            if (!s.signalled) {
                s.signalled = true
                sink.playing(true)
            }
        } else {
            settle(s)
            s.cancel?.run()
            s.cancel = null
        }
    }

    /** Flushes the remainder and finalises the listen. */
    fun end() {
        val s = session ?: return
        // Cleared before settling so a heartbeat firing now fails its session == s check and posts
        // nothing.
        session = null
        settle(s)
        s.cancel?.run()
        // Whole seconds, truncated: 59_999 ms is reported as 59.
        val seconds = s.playedMs / 1_000
        post { sink.beat(s.listenId, s.stationId, s.startedAtMs, seconds, ended = true) }
        if (s.signalled) post { sink.playing(false) }
    }

    private fun settle(s: Session) {
        val since = s.since ?: return
        // A reading earlier than since adds nothing instead of subtracting time.
        s.playedMs += (elapsedMs() - since).coerceAtLeast(0)
        s.since = null
    }

    private fun counted(s: Session): Long {
        var ms = s.playedMs
        s.since?.let { ms += (elapsedMs() - it).coerceAtLeast(0) }
        return ms
    }

    private fun arm(s: Session) {
        // The next beat fires when the counted time reaches its next whole minute.
        val toNextWholeMinute = LISTEN_BEAT_MS - (counted(s) % LISTEN_BEAT_MS)
        s.cancel = schedule(toNextWholeMinute, Runnable {
            // The cancel handle may not stop a run that is already under way. A replaced or paused
            // session must not beat or re-arm.
            if (session == s && s.since != null) {
                val seconds = counted(s) / 1_000
                post { sink.beat(s.listenId, s.stationId, s.startedAtMs, seconds, ended = false) }
                arm(s)
            }
        })
    }

    /** Off the caller's thread, and never fatal: the queue can already be shut down while the
     *  timer newly expires. */
    private fun post(task: () -> Unit) {
        try {
            store.execute {
                // A failing task must not crash the player.
                try {
                    task()
                } catch (_: RuntimeException) {
                }
            }
        } catch (_: RuntimeException) {
        }
    }
}
