package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.newStoreLock

/**
 * In-process memory of playable items by id, shared behind a lock.
 */
object CarNodeMemo {

    private val lock = newStoreLock()
    private const val MAX = 400
    // Insertion-ordered; touched ids move last so eviction drops the least recently remembered.
    private val items = LinkedHashMap<String, PlayableItem>()

    fun remember(list: List<PlayableItem>) = lock.withLock {
        for (p in list) {
            items.remove(p.id)
            items[p.id] = p
        }
        // Trims only after the whole list is in, so a list of more than 400 distinct ids keeps
        // just its last 400.
        while (items.size > MAX) items.remove(items.keys.first())
    }

    /**
     * A lookup leaves the order unchanged, so often-found items can still be evicted.
     */
    fun find(id: String): PlayableItem? = lock.withLock { items[id] }
}
