package com.talsatix.shared.rating

/**
 * One entry in the song cache ([SongKeys]): [Slug] holds the song's slug, and [Unknown] records
 * that the song resolved to no slug.
 */
sealed interface SongKnown {
    /** The song's slug. */
    data class Slug(val value: String) : SongKnown

    /** The song has no slug. */
    data object Unknown : SongKnown
}
