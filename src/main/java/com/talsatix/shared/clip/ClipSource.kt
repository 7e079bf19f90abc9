/*
 * Carries a clip's media URL, its start and end, and an optional reference duration, seek mode and
 * hints.
 */
package com.talsatix.shared.clip

import com.talsatix.shared.player.SafeMediaUrl

data class ClipSource(
    val url: SafeMediaUrl,
    val startMs: Long,
    val endMs: Long,
    val refDurationMs: Long?,
    val seekMode: String?,
    val hints: List<ClipHint> = emptyList(),
)
