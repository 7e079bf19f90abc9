package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayableItem

/** How a row wants to be played: start the given items now, or go by a book's slug. */
sealed interface PlayAction {
    /**
     * These are data classes, so actions with equal fields compare equal.
     */
    data class Now(val items: List<PlayableItem>, val start: Int = 0) : PlayAction
    data class Book(val slug: String) : PlayAction
}
