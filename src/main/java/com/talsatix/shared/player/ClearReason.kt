package com.talsatix.shared.player

/** Why the session was cleared. */
enum class ClearReason {
    /**
     * Declaration order fixes each value's ordinal and its place in entries.
     */
    COMMAND,
    PLAYER,
    STOP,
    RELEASE,
}
