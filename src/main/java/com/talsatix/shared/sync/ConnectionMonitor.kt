package com.talsatix.shared.sync

import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock

/**
 * The sync layer's connection monitor. [record] folds each request's outcome
 * into the reachability and notifies listeners only on an actual change.
 * States are stamped with the [StoreClock]'s wall time.
 */
public class ConnectionMonitor(
    private val clock: StoreClock,
    private val lock: StoreLock = newStoreLock(),
) {
    /**
     * The state starts UNKNOWN, so the first recorded answer is always a change and always
     * notifies.
     */
    private var current = ConnectionState(Reachability.UNKNOWN, clock.wallMs())
    private var listeners: List<(ConnectionState) -> Unit> = emptyList()

    fun getState(): ConnectionState = lock.withLock { current }

    fun addListener(listener: (ConnectionState) -> Unit) {
        // A new list replaces the old one, so a snapshot taken under the lock can be iterated
        // outside it.
        lock.withLock { listeners = listeners + listener }
    }

    /** Fold one request's outcome into the state; notify only on a change. */
    fun record(request: SyncRequest, answer: SyncAnswer) {
        // This is computed before taking the lock. isServerDown reads only its arguments.
        val reachability =
            if (isServerDown(request, answer)) Reachability.DOWN else Reachability.ONLINE
        var changed: ConnectionState? = null
        var toCall: List<(ConnectionState) -> Unit> = emptyList()
        lock.withLock {
            if (current.reachability != reachability) {
                // The timestamp moves only on a change, so it records when reachability last
                // flipped.
                current = ConnectionState(reachability, clock.wallMs())
                changed = current
                toCall = listeners
            }
        }
        // Notify outside the lock. Concurrent changes may reach listeners in
        // either order; the next recorded answer reconciles the state.
        changed?.let { state -> toCall.forEach { it(state) } }
    }

}
