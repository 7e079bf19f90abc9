package com.talsatix.shared.store

/** Injectable clock with a wall-clock and a monotonic time source. */
interface StoreClock {
    /**
     * Wall-clock time can jump; measure elapsed intervals with monotonicMs.
     */
    fun wallMs(): Long

    /** Monotonic tick in milliseconds. */
    fun monotonicMs(): Long
}
