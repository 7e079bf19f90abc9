package com.talsatix.shared.surf

import com.talsatix.shared.player.PlayableItem

/**
 * One step handed to the warmer: warm a candidate, release what was warmed,
 * or skip with a reason.
 */
public sealed interface WarmStep {
    /** Warm this candidate. */
    public data class Warm(val item: PlayableItem) : WarmStep

    /** Release what was warmed, for [reason]. */
    public data class Release(val reason: WarmRelease) : WarmStep

    /** Warm nothing this step, for [reason]. */
    public data class Skip(val reason: WarmSkip) : WarmStep
}
