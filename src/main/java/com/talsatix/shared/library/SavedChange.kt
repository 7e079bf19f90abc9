package com.talsatix.shared.library

/**
 * One saved-episode toggle. [on] is the saved state after the change.
 */
data class SavedChange(
  val episodeId: String,
  val podcastId: String,
  val on: Boolean,
)
