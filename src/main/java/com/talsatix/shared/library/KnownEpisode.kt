package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/**
 * A known podcast episode together with the title of its show.
 */
data class KnownEpisode(val item: PlayableItem, val showTitle: String?)
