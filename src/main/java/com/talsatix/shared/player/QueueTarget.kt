package com.talsatix.shared.player

/** Where a picked episode lands when the queue sheet names a target. */
enum class QueueTarget {
    /** The playing playlist. */
    PLAYLIST,

    /** A stored playlist, queued beside rather than replacing the playing one. */
    STORED_BESIDE,

    /** A stored playlist, played when nothing else is. */
    STORED_EMPTY,
}
