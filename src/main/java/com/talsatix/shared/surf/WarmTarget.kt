package com.talsatix.shared.surf

import com.talsatix.shared.player.PlayableItem

/**
 * The slot a candidate is warmed into. [NONE] warms nothing.
 */
public interface WarmTarget {
    /**
     * Warm [item]; returns whether it was warmed.
     */
    public fun warm(item: PlayableItem): Boolean

    /** Drop whatever is in the slot. */
    public fun release()

    public companion object {
        // NONE never warms anything, reporting false every time, and has nothing to release, so
        // callers need no null check.
        public val NONE: WarmTarget =
            object : WarmTarget {
                override fun warm(item: PlayableItem): Boolean = false

                override fun release() {}
            }
    }
}
