package com.talsatix.shared.sources

/**
 * Result of adding a podcast: a directory show, a personal feed, or a typed failure.
 */
sealed interface AddOutcome {
    /**
     * Carries the typed error in place of a show or feed, so callers can tell why the add failed.
     */
    data class Failed(
        val error: PersonalFeedError,
    ) : AddOutcome

    /** A directory show; [alreadyFollowed] says whether it was already followed. */
    data class Show(
        val id: String,
        val slug: String,
        val title: String,
        val alreadyFollowed: Boolean,
    ) : AddOutcome

    /** A personal feed; [alreadyFollowed] says whether it was already followed. */
    class Personal(
        val feed: PersonalFeed,
        val alreadyFollowed: Boolean,
    ) : AddOutcome
}
