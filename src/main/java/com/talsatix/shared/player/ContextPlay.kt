package com.talsatix.shared.player

/**
 * Playback started with a context: `items` is the loaded context and `index` the tapped row,
 * along with the context ids and the ids of the tail.
 */
data class ContextPlay(
    val items: List<PlayableItem>,
    val index: Int,
    val contextIds: List<String>,
    val tailIds: Set<String>,
)
