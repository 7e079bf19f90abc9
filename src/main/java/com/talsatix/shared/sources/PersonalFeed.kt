package com.talsatix.shared.sources

/** A personal feed the user follows. */
class PersonalFeed(
    val id: String,
    val title: String,
    val author: String?,
    val imageUrl: String?,
    val source: String,
    val verified: Boolean,
    val feedUrl: String? = null,
) {
    /** Prefixed show id for this personal feed. */
    val showId: String get() = "pf:$id"
    /**
     * Slug uses "pf-" where showId uses "pf:", so the two differ.
     */
    val slug: String get() = "pf-$id"
    override fun toString(): String = "PersonalFeed($id)"
}
