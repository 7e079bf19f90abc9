package com.talsatix.shared.player

/** Why a restore did or did not yield something to resume. */
enum class RestoreReason {
    /**
     * Only OK yields something to resume; the others say why not.
     */
    OK,
    NONE,
    OTHER_ACCOUNT,
    FINISHED,
    UNAVAILABLE,
    STALE_CHAPTER,
}
