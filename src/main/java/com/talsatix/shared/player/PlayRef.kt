package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind

/**
 * A play handle: the record [kind], its [id] and [parentId], plus optional chapter number and
 * display slugs.
 */
data class PlayRef(
    val kind: RecordKind,
    val id: String,
    val parentId: String,
    val chapterNumber: Long? = null,
    val podcastSlug: String? = null,
    val episodeSlug: String? = null,
    val bookSlug: String? = null,
)
