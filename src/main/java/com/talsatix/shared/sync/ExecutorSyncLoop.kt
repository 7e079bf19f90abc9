/*
 * Adapts a ScheduledExecutorService to SyncLoop, running posted tasks on the executor and wrapping
 * each delayed schedule in a Cancellable handle.
 */
package com.talsatix.shared.sync

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** [SyncLoop] backed by a [ScheduledExecutorService]. */
class ExecutorSyncLoop(private val executor: ScheduledExecutorService) : SyncLoop {
    override fun post(task: () -> Unit) {
        executor.execute { task() }
    }

    override fun postDelayed(delayMs: Long, task: () -> Unit): Cancellable {
        val future = executor.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
        // Passing false lets a task that has already started run to completion; cancelling only
        // stops runs that have not begun.
        return Cancellable { future.cancel(false) }
    }
}
