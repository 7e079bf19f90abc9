package com.talsatix.shared.video

/** Playback state the video host reports back so the remote can show the actual phase
 *  instead of guessing from intent. */
sealed interface VideoEvent {
    data object Ready : VideoEvent
    data object Playing : VideoEvent
    data object Paused : VideoEvent
    data object Buffering : VideoEvent
    data object Ended : VideoEvent
    /** The page loaded but playback did not start on its own; the user has to tap Play. */
    data object AutoplayBlocked : VideoEvent
    /**
     * Carries the host's numeric code unchanged; this type gives it no meaning.
     */
    data class Error(val code: Int) : VideoEvent
    data object Closed : VideoEvent
}
