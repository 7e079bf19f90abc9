package com.talsatix.shared.store

/**
 * Decides whether a write failure means the disk is full.
 */
fun interface DiskFullProbe {
    /**
     * Called with a caught write failure; true means the disk is full.
     */
    fun isDiskFull(failure: Throwable): Boolean
}
