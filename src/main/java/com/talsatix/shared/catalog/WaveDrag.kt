package com.talsatix.shared.catalog

/** Outcome of a horizontal wave drag: ignored, followed, or committed to the
 *  next or previous wave. */
enum class WaveDrag { NONE, FOLLOW, COMMIT_NEXT, COMMIT_PREVIOUS }
