/*
 * Keeps each account's queue, saved positions and settings in three hash maps, guarding every read
 * and write with one lock; each write that completes returns COMMITTED. Positions take their stamp
 * from stampMs, which is 0 by default.
 */
package com.talsatix.shared.store

import com.talsatix.shared.player.MAX_QUEUE

/**
 * An in-memory [PlaybackStore]; the queue is capped at 500 entries.
 */
class InMemoryPlaybackStore(private val stampMs: () -> Long = { 0L }) : PlaybackStore {
    private val lock = newStoreLock()
    private val queues = HashMap<AccountId, List<QueueEntry>>()
    // Positions are keyed by account, kind and id, so saving the same item again replaces its
    // earlier position.
    private val positions = HashMap<Triple<AccountId, RecordKind, String>, StoredPosition>()
    private val settings = HashMap<Pair<AccountId, String>, String>()

    override fun queue(account: AccountId): List<QueueEntry> =
        lock.withLock { queues[account] ?: emptyList() }

    // Entries beyond MAX_QUEUE are dropped from the end by take, keeping the front of the list.
    override fun setQueue(account: AccountId, entries: List<QueueEntry>): WriteResult =
        lock.withLock { queues[account] = entries.take(MAX_QUEUE); WriteResult.COMMITTED }

    override fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition? =
        lock.withLock { positions[Triple(account, kind, id)] }

    override fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean): WriteResult {
        // Checked outside the lock: any other kind throws IllegalArgumentException and stores
        // nothing.
        require(input.kind == RecordKind.EPISODE || input.kind == RecordKind.BOOK) {
            "a position is of an episode or a book"
        }
        lock.withLock {
            positions[Triple(account, input.kind, input.id)] = StoredPosition(input, stampMs(), null)
        }
        return WriteResult.COMMITTED
    }

    override fun setting(account: AccountId, key: String): String? =
        lock.withLock { settings[account to key] }

    override fun putSetting(account: AccountId, key: String, value: String, notify: Boolean): WriteResult =
        lock.withLock { settings[account to key] = value; WriteResult.COMMITTED }
}
