package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/** One entry in the user's library, with its play count, last play time and favourite flag. */
data class YoursRow(
    val id: String,
    val slug: String?,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val play: PlayableItem?,
    val plays: Long,
    val lastPlayedMs: Long?,
    val favourite: Boolean,
)
