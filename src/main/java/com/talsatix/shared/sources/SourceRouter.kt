package com.talsatix.shared.sources

import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock

/**
 * Chooses the usable routes for a capability and keeps a per-source circuit breaker.
 * Clock, policy and server state are injected.
 */
class SourceRouter(
    private val nowMs: () -> Long,
    private val policy: () -> SourcePolicy?,
    /** Whether the server route is currently down. */
    private val serverDown: () -> Boolean = { false },
) {
    private val lock: StoreLock = newStoreLock()
    private val circuits = HashMap<Source, Circuit>()

    /** Routes from the capability's order that are currently usable. */
    fun routes(capability: Capability): List<Route> {
        // One timestamp serves every route, so all checks in this call see the same instant.
        val now = nowMs()
        return capability.order.filter { route ->
            when (route) {
                Route.LOCAL -> true
                Route.SERVER -> !serverDown()
                Route.DIRECT -> directAllowed(capability, now)
            }
        }
    }

    /** Discovery needs a fresh policy; the source must be enabled and its circuit closed. */
    fun directAllowed(capability: Capability, now: Long = nowMs()): Boolean {
        val policy = policy()
        // A discovery capability is refused when no policy exists or it is stale. Other
        // capabilities pass here even with a null policy.
        if (capability.discovery && (policy == null || !policy.isFresh(now))) return false
        // A null policy disables no source.
        if (policy != null && !policy.enabled(capability.source)) return false
        return !isOpen(capability.source, now)
    }

    fun isOpen(source: Source, now: Long = nowMs()): Boolean = lock.withLock {
        (circuits[source]?.openUntil ?: 0L) > now
    }

    /** A success closes the circuit and zeroes the count. */
    fun succeeded(source: Source): Unit = lock.withLock {
        // A success for a source with no circuit creates no entry.
        circuits[source]?.let {
            it.failures = 0
            it.openUntil = 0L
        }
    }

    /** [FAILURES_TO_OPEN] consecutive failures open the circuit for [OPEN_FOR_MS]. */
    fun failed(source: Source): Unit = lock.withLock {
        val circuit = circuits.getOrPut(source) { Circuit() }
        val now = nowMs()
        if (circuit.openUntil > now) return@withLock // already open; don't extend
        circuit.failures += 1
        // Failures are not reset when the window expires. After 3 failures the circuit opens at
        // now + 600000. Once it expires, the next failure reopens it unless a success came first.
        if (circuit.failures >= FAILURES_TO_OPEN) circuit.openUntil = now + OPEN_FOR_MS
    }

    private class Circuit(var failures: Int = 0, var openUntil: Long = 0L)

    companion object {
        const val FAILURES_TO_OPEN = 3
        /**
         * 10 minutes, 600000 ms.
         */
        const val OPEN_FOR_MS = 10 * 60 * 1000L
    }
}
