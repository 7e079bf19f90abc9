package com.talsatix.shared.sync

/**
 * The kind of change an outbox row carries.
 */
public enum class OutboxOp {
    FAVOURITE_STATION,
    FAVOURITE_BOOK,
    SUBSCRIPTION,
    POSITION_EPISODE,
    POSITION_BOOK,
    HISTORY,
    /**
     * QUEUE through SAVED_EPISODE are the ops isListening accepts; a new listening op needs adding
     * there too.
     */
    QUEUE,
    SHOW_PREFS,
    BOOKMARK,
    SAVED_EPISODE,
    ;

    /** True for the listening-state ops: queue, show prefs, bookmarks and saved episodes. */
    public val isListening: Boolean
        get() = this == QUEUE || this == SHOW_PREFS || this == BOOKMARK || this == SAVED_EPISODE
}
