package com.talsatix.shared.sync

/**
 * A feed of [ServerHistoryItem]s.
 */
data class HistoryFeed(val items: List<ServerHistoryItem>)
