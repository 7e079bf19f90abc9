package com.talsatix.shared.store

/** Closed record-kind vocabulary. */
enum class RecordKind {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    STATION,
    SHOW,
    EPISODE,
    BOOK,
    CHAPTER,
}
