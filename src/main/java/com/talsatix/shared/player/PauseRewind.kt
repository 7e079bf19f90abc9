package com.talsatix.shared.player

/**
 * Tracks the current pause in elapsed time and turns its length into a smart rewind on resume. Only the first
 * pause counts; a seek or an item change forgets it.
 */
class PauseRewind {
    private var pausedAt: Long? = null

    fun paused(elapsedMs: Long) {
        // A repeated pause keeps the earliest start, so the rewind measures the whole pause.
        if (pausedAt == null) {
            pausedAt = elapsedMs
        }
    }

    fun seeked() {
        pausedAt = null
    }

    fun changed() {
        pausedAt = null
    }

    fun pausedFor(elapsedMs: Long): Long? =
        pausedAt?.let { (elapsedMs - it).coerceAtLeast(0) }

    /** Record a resume and return the rewind to apply (0 below the bucket). */
    fun resumed(elapsedMs: Long): Long {
        val since = pausedAt
        pausedAt = null
        // A clock that reads earlier than the pause counts as 0 ms paused, which gives no rewind.
        return if (since == null) 0 else smartRewindMs((elapsedMs - since).coerceAtLeast(0))
    }
}
