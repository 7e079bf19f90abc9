package com.talsatix.shared.video

/** Why the video was closed. */
enum class CloseReason {
    /**
     * Each constant is handed to the onClosed callback given to VideoHost.show.
     */
    USER,
    BACKGROUND,

    /** The host closed the video itself after it failed. */
    HOST_FAILED,
}
