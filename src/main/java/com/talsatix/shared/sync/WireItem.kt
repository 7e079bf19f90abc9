package com.talsatix.shared.sync

/** An item on the wire (e.g. a queue entry), identified by [kind] and [id]; the nullable fields
 *  are only set for the kinds that carry them. */
data class WireItem(
    val kind: String,
    val id: String,
    val parentId: String?,
    val chapterNumber: Long?,
    val title: String,
    val subtitle: String?,
    val audioUrl: String?,
    val artwork: String?,
    val durationSeconds: Long?,
    val podcastSlug: String?,
    val episodeSlug: String?,
    val bookSlug: String?)
