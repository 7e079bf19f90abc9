package com.talsatix.shared.player

/**
 * The single "now" state. Everything the playback UI presents is derived from this; `null`
 * from [nowStateOf] means "nothing addressable to show". Pure data.
 *
 * [durationMs] is null for live kinds and for items with no known positive duration. The
 * pass-through [item] is the snapshot item's own [PlayableItem].
 *
 * [songArtwork] is only set for live kinds.
 */
data class NowState(
    val mediaId: String,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val playing: Boolean,
    val buffering: Boolean,
    val error: Boolean,
    val ended: Boolean,
    val durationMs: Long?,
    val speed: Float,
    val speedAllowed: Boolean,
    val index: Int,
    val count: Int,
    val item: PlayableItem? = null,
    val restored: Boolean = false,
    val restoredPositionMs: Long = 0L,
    val songArtwork: String? = null,
)
