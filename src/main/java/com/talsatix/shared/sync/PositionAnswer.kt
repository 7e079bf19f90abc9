package com.talsatix.shared.sync

/** What the server said about one position push. */
data class PositionAnswer(
    /** Whether our value was taken by the server. */
    val applied: Boolean,
    /** The position the answer carried back, if any. */
    val positionSeconds: Long?,
    val changedAtMs: Long,
)
