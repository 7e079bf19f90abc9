package com.talsatix.shared.player.songart

/** Result of a [SongArtCache] lookup. */
sealed interface CachedArt {
    /** Cached art URL. */
    data class Hit(val url: String) : CachedArt
    /** Negative entry that has not expired yet. */
    data object Miss : CachedArt
}
