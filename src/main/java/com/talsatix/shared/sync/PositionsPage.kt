package com.talsatix.shared.sync

/**
 * One page of the position delta from `GET /api/v2/user/positions`, paged by
 * a server-made cursor.
 */
data class PositionsPage(
    val positions: List<ServerPosition>,
    val cursor: String,
    val hasMore: Boolean,
)
