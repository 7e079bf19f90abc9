package com.talsatix.shared.player

/** Pause this long on a live stream and playback rejoins the live edge instead of resuming. */
const val LIVE_REJOIN_AFTER_MS: Long = 10_000L

/** Whether a live item held paused for [heldMs] should rejoin the live edge. */
fun shouldRejoinLive(kind: PlayableKind, heldMs: Long): Boolean = kind.isLive && heldMs >= LIVE_REJOIN_AFTER_MS

fun controllerAccess(
    trusted: Boolean,
    own: Boolean,
    car: Boolean,
    system: Boolean = false,
): ControllerAccess {
    // Order matters: own or car is checked first, and only that branch grants browses (account scope).
    return when {
        own || car -> ControllerAccess(
            readsPlayer = true,
            startsItem = true,
            changesMedia = true,
            browses = true,
        )
        // system alone grants nothing; it adds queue control only for trusted controllers.
        trusted && system -> ControllerAccess(
            readsPlayer = true,
            startsItem = true,
            changesMedia = true,
            browses = false,
        )
        trusted -> ControllerAccess(
            readsPlayer = true,
            startsItem = true,
            changesMedia = false,
            browses = false,
        )
        else -> ControllerAccess(false, false, false, false)
    }
}
