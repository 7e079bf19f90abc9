package com.talsatix.shared.sync

/** A saved moment on the wire, optionally carrying the episode it belongs to as `episode`. */
data class WireBookmark(
    val id: String,
    val episodeId: String,
    val positionMs: Long,
    val note: String,
    val createdAtMs: Long,
    val changedAtMs: Long,
    val episode: WireItem?)
