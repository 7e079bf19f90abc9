/*
 * Carries the values clipDecision passes to decide, with graphed and envelope both true.
 */
package com.talsatix.shared.clip

data class DecisionInput(
    val durationMs: Long?,
    val refDurationMs: Long?,
    val seekMode: String?,
    val graphed: Boolean,
    val envelope: Boolean,
    val hints: List<ClipHint>,
    val dai: Boolean
)
