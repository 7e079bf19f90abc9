package com.talsatix.shared.video

/** What `watch` actually did with a request. */
enum class WatchResult {
    /** Playing in the in-app surface. */
    IN_APP,
    /** Handed to the system through the watch URL. */
    HANDED_OFF,
    /** The handoff couldn't start; the shared audio was left alone. */
    OPEN_FAILED,
    /** The id or its URL could not be built. Nothing was claimed. */
    INVALID,
}
