package com.talsatix.shared.clip

/** The duration gate's verdict. */
enum class ClipGate {
    /**
     * Only two verdicts exist; no separate value marks a verified clip.
     */
    PLAY,
    UNRESOLVED,
}
