/*
 * Immutable record of a saved episode: ids, save time, and an episode that may be null.
 */
package com.talsatix.shared.sync

data class WireSaved(
    val episodeId: String,
    val podcastId: String,
    val savedAtMs: Long,
    val episode: WireItem?,
)
