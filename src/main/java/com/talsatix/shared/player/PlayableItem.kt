package com.talsatix.shared.player

/**
 * A normalized playback descriptor.
 */
data class PlayableItem(
    val id: String,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String?,
    val source: SafeMediaUrl,
    val codec: String? = null,
    val artwork: String? = null,
    val ref: PlayRef? = null,
    val durationMs: Long? = null,
    val resolvedAtMs: Long? = null,
    val stationSlug: String? = null,
)
