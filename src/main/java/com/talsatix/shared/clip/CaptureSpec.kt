package com.talsatix.shared.clip

/**
 * What a capture needs: the candidate instant ([candidateMs]), where to start
 * extracting ([fromMs]), and the bounds of the alignment search window
 * ([tapFromMs], [tapToMs]).
 */
public data class CaptureSpec(
  val candidateMs: Long,
  val fromMs: Long,
  val tapFromMs: Long,
  val tapToMs: Long,
)
