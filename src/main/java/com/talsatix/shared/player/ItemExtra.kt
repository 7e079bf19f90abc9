package com.talsatix.shared.player

/**
 * One typed extra action on a target's overflow, with an optional [reason] it is not currently available.
 * Render order in [ItemTarget.extras] is the authored order.
 */
data class ItemExtra(
    val id: ItemActionId,
    val reason: ItemReason? = null,
)
