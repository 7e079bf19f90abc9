package com.talsatix.shared.player

/**
 * Wall-clock listening accumulator for one media item. Time is banked when playback stops, a switch starts
 * the new item at zero, and time spent with nothing playing is never counted.
 *
 * [elapsedMs] adds whatever is currently open at the given clock, without requiring a state transition.
 */
class ListenClock {
    private var id: String? = null
    private var banked = 0L
    private var since: Long? = null

    fun update(mediaId: String?, playing: Boolean, atMs: Long) {
        // Any switch, including to null, drops the previous item's banked time and open span.
        if (mediaId != id) {
            id = mediaId
            banked = 0L
            since = null
        }
        val s = since
        when {
            id == null -> since = null
            // An update while already playing keeps the original start, so repeated updates do not
            // reset it.
            playing && s == null -> since = atMs
            !playing && s != null -> {
                // A clock that moved backwards adds zero rather than a negative span.
                banked += (atMs - s).coerceAtLeast(0L)
                since = null
            }
        }
    }

    /**
     * For example, banked 3000, open since 10000, at 12500 gives 5500.
     */
    fun elapsedMs(atMs: Long): Long = banked + (since?.let { (atMs - it).coerceAtLeast(0L) } ?: 0L)
}
