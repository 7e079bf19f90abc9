package com.talsatix.shared.library

import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind

/** Everything the auto queue reads, assembled by the host from its stores. */
data class AutoInput(
    /** Injected clock. */
    val nowMs: Long,
    /** Followed show ids (the follow set). */
    val followed: Set<String>,
    /** Per-show new-episode lookup. */
    val newEpisodes: (String) -> NewEpisodes?,
    /** Latest episode per followed show. */
    val latest: List<LatestEpisode>,
    /** Pinned show ids. */
    val pins: List<String>,
    /** Recent list rows. */
    val recents: List<RecentEntry>,
    /** Resume position lookup; absent = no saved position. */
    val position: (RecordKind, String) -> PositionInput?,
    /** Completed episode ids. */
    val completed: Set<String>,
    /** Downloaded episode ids. */
    val downloaded: Set<String>,
    /** User-selected ids. */
    val userIds: Set<String>,
    /** The currently-loaded queue item, if any. */
    val currentId: String?,
    /** The soft-dismiss set. */
    val dismissed: List<Dismissal>,
    /** Network reachability. */
    val online: Boolean,
)
