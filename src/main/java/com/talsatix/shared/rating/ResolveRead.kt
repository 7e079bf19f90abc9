package com.talsatix.shared.rating

/**
 * How one resolve read ended: [Found] with the song's slug, [Unknown] when the song resolved to
 * no slug, or [Unreadable] when the read itself did not succeed.
 */
sealed interface ResolveRead {
    /**
     * A successful read that yielded a slug for the song, carried in [slug].
     */
    data class Found(val slug: String) : ResolveRead
    /** A successful read with no slug for the song. */
    data object Unknown : ResolveRead
    /** Not a successful read. */
    data object Unreadable : ResolveRead
}
