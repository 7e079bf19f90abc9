package com.talsatix.shared.sync

/**
 * Cancels a started operation.
 */
public interface Cancellable {
    /**
     * Stops the started operation this object was handed out for.
     */
    public fun cancel()
}
