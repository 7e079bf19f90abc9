package com.talsatix.shared.player

/**
 * Names which surface asked the scrubber to jump.
 */
enum class JumpCause { SLIDER, CHAPTER_NEXT, CHAPTER_PREVIOUS, CHAPTER_ROW, NOTES_TIME, TRANSCRIPT_LINE, BOOKMARK }
