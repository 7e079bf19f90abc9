package com.talsatix.shared.clip

/**
 * One learned alignment hint: an accepted offset for a reported duration.
 * Used for candidate ordering only.
 */
data class ClipHint(
    /** The reported duration the entry carried. */
    val durationMs: Long,
    /** The accepted feed-clock → source-clock offset. */
    val offsetMs: Long,
)
