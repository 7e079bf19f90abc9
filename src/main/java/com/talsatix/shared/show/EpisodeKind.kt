package com.talsatix.shared.show

/** What kind of episode the feed marks an episode as. */
enum class EpisodeKind {
    NORMAL, TRAILER, BONUS
}
