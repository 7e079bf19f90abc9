package com.talsatix.shared.store

/** Platform-neutral reentrant lock. */
interface StoreLock {
    /** Run [block] while holding the lock (reentrant within a thread). */
    fun <T> withLock(block: () -> T): T

    /** True when the calling thread currently owns the lock. */
    val isHeldByCurrentThread: Boolean
}
