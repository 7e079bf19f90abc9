package com.talsatix.shared.clip

/**
 * A clip in a deck. [title] and [artwork] are nullable; when null, the player
 * shows a generic presentation.
 */
public data class ClipDeckEntry(
  val code: String,
  val title: String?,
  val artwork: String?,
  /** Stored-clip length in milliseconds; 0 means unknown. */
  val lengthMs: Long = 0,
)
