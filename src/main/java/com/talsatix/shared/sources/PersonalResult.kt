package com.talsatix.shared.sources

/** Result of a fetch: either a value or a [PersonalFeedError]. */
public sealed interface PersonalResult<out T> {
    public data class Ok<T>(public val value: T) : PersonalResult<T>
    /**
     * Err is a PersonalResult<Nothing>, so through out-variance it fits any PersonalResult<T>.
     */
    public data class Err(public val error: PersonalFeedError) : PersonalResult<Nothing>
}
