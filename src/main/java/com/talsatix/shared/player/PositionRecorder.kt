package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PositionInput
import java.util.concurrent.Executor

/**
 * The platform position scheduler: play/pause (via [onIsPlaying]), ticks and the
 * one-shot edges (via [edge]) reduce through [positionSample] on a 15 s cadence,
 * and every write and playing signal runs on [store].
 * Consecutive-identical repeats are skipped, so a tick and a following pause at
 * the same position produce one store write. Ticks are written without
 * notification. Write failures are swallowed and logged. Thread discipline (the
 * source of [read], the cancellation of the returned scheduled tasks) is the caller's.
 */
class PositionRecorder(
    private val schedule: (delayMs: Long, block: Runnable) -> Runnable,
    private val store: Executor,
    private val sink: PositionSink,
    private val read: () -> Reading?,
    private val log: (String) -> Unit,
) {
    /** The account positions are written against. */
    @Volatile
    var account: AccountId = AccountId.DEVICE

    private var tick: Runnable? = null
    /** Whether the sink was told playback started and has not yet been told it stopped. */
    private var signalled: Boolean = false
    private var last: PositionInput? = null
    private var lastAcked: Boolean = false

    fun onIsPlaying(isPlaying: Boolean) {
        // Running the handle that schedule returned cancels the pending tick, so repeated play
        // signals never leave two tick chains running.
        tick?.run()
        tick = null
        if (!isPlaying) return
        val now = read() ?: return
        // An item without a ref neither signals playing nor schedules ticks.
        if (now.item.ref == null) return
        // Sends playing(true) once per session; only settle clears this.
        if (!signalled) {
            signalled = true
            store.execute { sink.playing(true) }
        }
        scheduleTick()
    }

    private fun scheduleTick() {
        tick = schedule(POSITION_TICK_MS, Runnable {
            // If read returns null, the chain ends here until the next onIsPlaying(true).
            tick = null
            val now = read() ?: return@Runnable
            write(PositionEdge.TICK, now, naturalEnd = false)
            scheduleTick()
        })
    }

    /** The one-shot edges. Terminal ones ([PositionEdge.PAUSE] / [PositionEdge.ENDED] / [PositionEdge.STOP]) settle too. */
    fun edge(edge: PositionEdge, reading: Reading?, naturalEnd: Boolean = false) {
        if (reading != null) write(edge, reading, naturalEnd)
        // The terminal edge's position write is queued before playing(false).
        if (edge == PositionEdge.PAUSE || edge == PositionEdge.ENDED || edge == PositionEdge.STOP) settle()
    }

    /** Cancels the pending tick and ends the playing signal, if one was sent. */
    fun settle() {
        tick?.run()
        tick = null
        if (!signalled) return
        signalled = false
        store.execute { sink.playing(false) }
    }

    private fun write(edge: PositionEdge, reading: Reading, naturalEnd: Boolean) {
        val input = positionSample(reading.item, reading.positionMs, reading.durationMs, edge, naturalEnd)
            ?: return // no sample to record
        val notify = edge != PositionEdge.TICK
        store.execute {
            // A repeat is skipped when it is a tick, or when it was already written with
            // notification; a notifying edge after a tick at the same input still writes.
            if (input == last && (!notify || lastAcked)) return@execute // repeat: no write, no delivery
            val result = try {
                sink.write(account, input, notify)
            } catch (_: RuntimeException) {
                null
            }
            // Only a successful write updates last, so a failed sample is retried by the next
            // identical one.
            if (result != null) {
                last = input
                lastAcked = notify
            }
            // Failures are swallowed, but logged.
            log("position recorded edge=$edge kind=${input.kind} result=${result ?: "FAILED"}")
        }
    }
}
