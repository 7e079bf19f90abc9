package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/**
 * One row of the home screen.
 */
sealed interface HomeBlock {

    /** Key identifying the block within the home list. */
    val key: String

    /**
     * The lead card, with an optional play action and an optional target screen.
     */
    data class Hero(
        val hero: LiveHero,
        val play: PlayAction.Now?,
        val target: Screen? = null,
    ) : HomeBlock {
        /**
         * The key is fixed rather than drawn from content, so it stays the same as the hero
         * changes.
         */
        override val key: String get() = "hero"
    }

    /**
     * The on-air avatars.
     */
    data class OnAir(
        val bubbles: List<OnAirBubble>,
    ) : HomeBlock {
        override val key: String get() = "onair"
    }

    /** The chart rows. */
    data class Chart(val rows: List<ChartEntry>) : HomeBlock {
        override val key: String get() = "chart"
    }

    /**
     * A shelf of station cards, plus optional clips.
     */
    data class Shelf(
        val id: ShelfId,
        val cards: List<ShelfCard>,
        val clips: List<ClipCard> = emptyList(),
    ) : HomeBlock {
        /**
         * Two shelves share a key only when their ids have the same name; the "shelf:" prefix
         * keeps shelf keys apart from the other blocks' fixed keys.
         */
        override val key: String get() = "shelf:${id.name}"
    }

    /**
     * The world strip.
     */
    data class World(val tiles: List<WorldTile>) : HomeBlock {
        override val key: String get() = "world"
    }
}
