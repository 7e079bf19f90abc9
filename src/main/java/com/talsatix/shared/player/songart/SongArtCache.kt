package com.talsatix.shared.player.songart

import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock

/**
 * Bounded song-art cache: LRU hits plus expiring negative entries, all
 * guarded by one lock. It does no lookups of its own.
 *
 * The clock is injected ([nowMs]) so the expiry rules are unit-testable
 * without sleeping.
 */
internal class SongArtCache(
    private val nowMs: () -> Long,
    private val maxHits: Int = 256,
    private val maxMisses: Int = 512,
    private val missTtlMs: Long = 86_400_000L,
) {
    private val lock: StoreLock = newStoreLock()

    // Insertion-ordered maps: remove + re-put on every touch keeps LRU
    // order, so eviction removes the first (eldest) key.
    private val hits = java.util.LinkedHashMap<String, String>()
    private val misses = java.util.LinkedHashMap<String, Long>()

    /**
     * Cores drop spaces, so the NUL keeps the boundary: ("ab","c") and ("a","bc") stay distinct.
     */
    fun key(artist: String, title: String): String =
        songArtCore(artist) + "\u0000" + songArtCore(title)

    /** Cached state, touching recency: Hit URL, negative Miss, or none. */
    fun get(key: String): CachedArt? {
        return lock.withLock {
            // A hit is checked first and re-put so it becomes the newest entry.
            hits.remove(key)?.let { url ->
                hits[key] = url
                return@withLock CachedArt.Hit(url)
            }
            val expiry = misses[key] ?: return@withLock null
            // Expired misses are removed lazily on read; reaching the expiry exactly counts as
            // expired.
            if (nowMs() >= expiry) {
                misses.remove(key)
                return@withLock null
            }
            CachedArt.Miss
        }
    }

    fun putHit(key: String, url: String) {
        lock.withLock {
            // A hit supersedes any negative entry for the key.
            misses.remove(key)
            hits.remove(key)
            hits[key] = url
            while (hits.size > maxHits) hits.remove(hits.keys.first())
        }
    }

    fun putMiss(key: String) {
        lock.withLock {
            misses.remove(key)
            // Re-putting restarts the TTL and moves the key to the newest position.
            misses[key] = nowMs() + missTtlMs
            while (misses.size > maxMisses) misses.remove(misses.keys.first())
        }
    }
}
