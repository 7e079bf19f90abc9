package com.talsatix.shared.player

/** Where a seek came from. */
enum class SeekBy {
  SLIDER,
  CHAPTER,
  NOTES,
  TRANSCRIPT,
  BACK_PILL,
  BOOKMARK,
  BUTTON,
}
