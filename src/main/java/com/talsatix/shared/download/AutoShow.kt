package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem

/** A podcast's recent episodes — the input of one check: [candidates]
 *  takes the top N of each show round-robin. */
data class AutoShow(
    val podcastId: String,
    val episodes: List<PlayableItem>,
)
