package com.talsatix.shared.sync

/**
 * Forwards to a [SyncTransport] while recording each answer into a [ConnectionMonitor] and keeping the last HTTP outcome.
 */
public class ObservedTransport(
    private val inner: SyncTransport,
    private val monitor: ConnectionMonitor,
) : SyncTransport {
    /** The last HTTP outcome: a status code, `"unreachable"`, or `"error"`. */
    @Volatile
    public var http: String = "-"
        private set

    override fun exchange(request: SyncRequest): SyncAnswer {
        val answer = try {
            inner.exchange(request)
        } catch (e: Exception) {
            // A failed exchange records "error" and rethrows, but skips the monitor because there
            // is no answer to record.
            http = "error"
            throw e
        }
        // Every non-Http answer counts as unreachable.
        http = when (answer) {
            is SyncAnswer.Http -> answer.status.toString()
            else -> "unreachable"
        }
        monitor.record(request, answer)
        return answer
    }
}
