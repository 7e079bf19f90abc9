package com.talsatix.shared.station

import com.talsatix.shared.player.PlayableItem

/** What to do next in an open attempt waiting on the lookup. */
sealed interface LookupStep {
    /** Keep waiting. */
    data object Wait : LookupStep

    data class Play(val item: PlayableItem) : LookupStep
    /**
     * Fail gives its reason as an OpenResult, the lookup's outcome set.
     */
    data class Fail(val result: OpenResult) : LookupStep
}
