package com.talsatix.shared.sync

/**
 * Cancels a started operation.
 */
public fun interface Cancellable {
    /**
     * Stops the started operation this object was handed out for.
     */
    public fun cancel()
}
