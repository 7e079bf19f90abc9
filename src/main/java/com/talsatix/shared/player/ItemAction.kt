package com.talsatix.shared.player

/**
 * One action in the item sheet. [enabled] false renders it greyed out with [reason]
 * shown beneath.
 */
data class ItemAction(
    val id: ItemActionId,
    val enabled: Boolean = true,
    val reason: ItemReason? = null,
    val queued: Boolean = false,
)
