package com.talsatix.shared.sync

/**
 * The transport the [SyncEngine] drives: one synchronous request/answer exchange.
 */
fun interface SyncTransport {
    /**
     * Synchronous: returns only once the answer for this request is in hand.
     */
    fun exchange(request: SyncRequest): SyncAnswer
}
