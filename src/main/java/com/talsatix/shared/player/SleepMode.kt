package com.talsatix.shared.player

/**
 * Sleep timer state; pure and time-injected (the wall clock is passed in).
 */
sealed interface SleepMode {
  data object Off : SleepMode
  data class Timed(val endsAtMs: Long, val minutes: Int) : SleepMode
  /** Stop at the current episode's end: fires when the episode completes, not off a wall-clock deadline. */
  data object EndOfItem : SleepMode
  /** Stop at the end of the chapter playing when it is armed. */
  data class EndOfChapter(val itemId: String, val endMs: Long, val startsMs: List<Long>) : SleepMode
}
