/*
 * Supplies the store's time readings; monotonicMs values mean something only as differences,
 * because nanoTime starts from an arbitrary point.
 */
package com.talsatix.shared.store

/**
 * JVM [StoreClock]: the system wall clock, and [System.nanoTime] in milliseconds as the monotonic
 * tick.
 */
object SystemStoreClock : StoreClock {
    override fun wallMs(): Long = System.currentTimeMillis()

    override fun monotonicMs(): Long = System.nanoTime() / 1_000_000L
}
