package com.talsatix.shared.sources

import com.talsatix.shared.store.newStoreLock

/**
 * Presupuesto por-host: token-bucket + min-gap + in-flight cap.
 * Puro respecto al tiempo (lo recibe inyectado), así que el comportamiento se
 * prueba sin reloj real.
 */
class HostBudget(
    private val nowMs: () -> Long,
    private val limitFor: (String) -> HostLimit = { HostLimit.FEED },
) {

    private class State(
        var tokens: Double,
        var refilledAt: Long,
        var lastStart: Long,
        var inFlight: Int,
    )

    // Plain HashMap, so every read and write goes through lock.
    private val hosts = HashMap<String, State>()
    private val lock = newStoreLock()

    /** Intenta reservar un slot para [host]. true si puede arrancar (consume); false = espera. */
    fun tryAcquire(host: String): Boolean = lock.withLock {
        val limit = limitFor(host)
        val now = nowMs()
        val state = state(host, limit, now)
        /**
         * state() has just refilled tokens up to now, so this wait reflects the current moment.
         */
        if (wait(state, limit, now) > 0L) return@withLock false

        state.tokens -= 1.0
        state.lastStart = now
        state.inFlight += 1
        true
    }

    /** Libera un slot in-flight al terminar la tarea (éxito o fallo). */
    fun release(host: String) {
        // The guard keeps inFlight from going negative on a release with no matching acquire.
        lock.withLock { hosts[host]?.let { if (it.inFlight > 0) it.inFlight -= 1 } }
    }

    /** Cuántos ms faltan para poder arrancar en [host], SIN consumir. 0 = ya; MAX = nunca (cap in-flight lleno o sin recarga). */
    fun retryAfterMs(host: String): Long = lock.withLock {
        val limit = limitFor(host)
        val now = nowMs()
        wait(state(host, limit, now), limit, now)
    }

    private fun state(host: String, limit: HostLimit, now: Long): State = hosts.getOrPut(host) {
        // A new host starts with a full burst. lastStart is half of MIN_VALUE so lastStart +
        // minGapMs cannot overflow, and the first gap is 0.
        State(tokens = limit.burst.toDouble(), refilledAt = now, lastStart = Long.MIN_VALUE / 2, inFlight = 0)
    }.also { s ->
        if (now > s.refilledAt) {
            // Refill is prorated per ms: at 60/min, 500 ms adds 0.5 token. A clock that goes
            // backwards adds nothing.
            s.tokens = minOf(limit.burst.toDouble(), s.tokens + (now - s.refilledAt) * limit.perMinute / 60_000.0)
            s.refilledAt = now
        }
    }

    private fun wait(s: State, limit: HostLimit, now: Long): Long {
        if (s.inFlight >= limit.maxInFlight) return Long.MAX_VALUE
        val gap = maxOf(0L, s.lastStart + limit.minGapMs - now)
        // At 60/min with 0.25 tokens left, refill waits ceil(0.75 × 1000) = 750 ms.
        val refill = when {
            s.tokens >= 1.0 -> 0L
            limit.perMinute <= 0 -> Long.MAX_VALUE
            else -> Math.ceil((1.0 - s.tokens) * 60_000.0 / limit.perMinute).toLong()
        }
        return maxOf(gap, refill)
    }
}
