package com.talsatix.shared.sync

/**
 * The platform's post-and-delay primitives, supplied by each platform driver.
 */
interface SyncLoop {
    /** Run [task] as soon as possible. */
    fun post(task: () -> Unit)

    /** Run [task] after [delayMs]; the returned handle retracts it. */
    fun postDelayed(delayMs: Long, task: () -> Unit): Cancellable
}
