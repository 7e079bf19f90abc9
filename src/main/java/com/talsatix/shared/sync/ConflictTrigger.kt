package com.talsatix.shared.sync

import com.talsatix.shared.store.PositionKey

/**
 * Fires the conflict prompt on the start of playback for a record, never
 * mid-play: a switch to another record, or a flip to playing.
 *
 * A [dismiss]ed record does not re-prompt until [answered] is called for it.
 */
public class ConflictTrigger {
    private var lastKey: PositionKey? = null
    private var lastPlaying: Boolean = false
    private val dismissed = HashSet<PositionKey>()

    /**
     * Report the new player state; returns the key to prompt for, or null when
     * this is not a fresh start of a non-dismissed record.
     */
    public fun onPlayer(key: PositionKey?, playWhenReady: Boolean): PositionKey? {
        // A fresh start is a record switch, or a play flip — and an empty player
        // has no record to ask about.
        val freshStart = key != null && playWhenReady && (key != lastKey || !lastPlaying)
        // The state is updated even when a dismissal suppresses the prompt. After answered, the
        // record prompts only on its next fresh start.
        lastKey = key
        // For example, with one record going playing, then paused, then playing, the second play
        // counts as a flip and prompts again.
        lastPlaying = key != null && playWhenReady
        return if (freshStart && key != null && !dismissed.contains(key)) key else null
    }

    /**
     * The user answered: the record's dismissal is cleared, so it can be
     * prompted for again.
     */
    public fun answered(key: PositionKey) {
        dismissed.remove(key)
    }

    /**
     * The user dismissed the prompt: do not prompt for this record again until
     * [answered] clears it.
     */
    public fun dismiss(key: PositionKey) {
        dismissed.add(key)
    }
}
