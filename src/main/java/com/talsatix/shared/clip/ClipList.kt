package com.talsatix.shared.clip

/**
 * One page of `GET /me/soundbites`: the ready rows plus the continuation cursor.
 */
data class ClipList(
    val rows: List<ClipRow>,
    val nextCursor: String?,
)
