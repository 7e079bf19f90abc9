package com.talsatix.shared.player

/** The prepared play-now queue: the [items] and the [index] to start at. */
data class PlayNow(val items: List<PlayableItem>, val index: Int, val requeued: Boolean, val dropped: Int)
