/*
 * Backs StoreLock with a JDK ReentrantLock, letting one thread nest withLock calls.
 */
package com.talsatix.shared.store

import java.util.concurrent.locks.ReentrantLock

internal class ReentrantStoreLock : StoreLock {
    private val lock = ReentrantLock()

    override fun <T> withLock(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            // Runs even when block throws, so the lock is always released.
            lock.unlock()
        }
    }

    override val isHeldByCurrentThread: Boolean
        get() = lock.isHeldByCurrentThread
}
