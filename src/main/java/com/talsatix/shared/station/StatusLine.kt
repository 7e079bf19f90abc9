package com.talsatix.shared.station

/** A status line shown for a station. */
enum class StatusLine {
    /**
     * Declaration order fixes ordinals, so reordering changes any ordinal-based comparison or
     * storage.
     */
    CONNECTING,
    SLOW,
    BUFFERING,
    STUCK,
    NOT_FOUND,
    NO_STREAM,
    OFFLINE,
    UNAVAILABLE,
}
