package com.talsatix.shared.station

import com.talsatix.shared.player.PlayableItem

/**
 * What one station row should do about a tap.
 *
 * - [PlayKnown] plays an item the row already holds, no lookup.
 * - [Lookup] asks for the episode behind a slug.
 * - [ShowPlayer] shows the player.
 * - [Refuse] fails before the player opens.
 */
sealed interface OpenPlan {
    data class PlayKnown(val item: PlayableItem) : OpenPlan
    data class Lookup(val slug: String) : OpenPlan
    data object ShowPlayer : OpenPlan
    /**
     * Refuse carries both how the row was matched and the OpenResult it fails with.
     */
    data class Refuse(val via: OpenVia, val result: OpenResult) : OpenPlan
}
