package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/**
 * A saved episode: its playable [item], the show's title for display
 * ([showTitle]) and when it was saved ([savedAtMs]).
 */
data class SavedEpisode(
  val item: PlayableItem,
  val showTitle: String?,
  val savedAtMs: Long,
)
