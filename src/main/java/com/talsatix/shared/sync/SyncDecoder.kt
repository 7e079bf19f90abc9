package com.talsatix.shared.sync

/**
 * Decodes sync response bodies. A body that does not parse as the expected
 * shape yields null.
 */
interface SyncDecoder {
    /**
     * Null means the body did not match this method's shape; callers must handle it.
     */
    fun membership(body: String): MembershipSnapshot?
    fun positionAnswer(body: String): PositionAnswer?
    fun positions(body: String): PositionsPage?
    fun history(body: String): HistoryFeed?
    fun listening(body: String): ListeningState?
}
