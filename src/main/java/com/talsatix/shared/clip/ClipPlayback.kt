package com.talsatix.shared.clip

/** How a clip plays: from its own source, through its episode, or not at all. */
enum class ClipPlayback {
    /**
     * parseClip picks this first whenever a usable source parsed.
     */
    VIRTUAL,
    EPISODE,
    NONE,
}
