package com.talsatix.shared.surf

/** Why the held warm is being dropped. */
enum class WarmRelease {
    /** The page was kept. */
    KEPT,

    /** Playback on the page reached its stay budget. */
    STAYED,

    /** The page is hidden. */
    HIDDEN,

    /** The gate vetoed the held warm. */
    GATE,

    /** The next item changed and the new one isn't eligible. */
    NEXT_GONE,

    /** The warm state was reset. */
    RESET,

    /** The surf was left with a warm still held. */
    LEAVE,
}
