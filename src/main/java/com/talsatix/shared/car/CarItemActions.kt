package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind

/** The content actions to offer on one playable row, capped at [limit]. Empty
 *  whenever the cap is 0 or less, or when the row [kind] is unknown (`null`). */
fun carItemActions(kind: PlayableKind?, limit: Int = Int.MAX_VALUE): List<CarItemAction> {
    // Unknown content offers no action.
    if (kind == null || limit <= 0) return emptyList()
    // Every non-null kind gets the same list; a limit of 1 yields only PLAY_NEXT.
    return CarItemAction.entries.take(limit)
}

/** The custom action an `oc.item.*` command id maps to, or null for an unknown id. */
fun carItemActionOf(command: String): CarItemAction? =
    CarItemAction.entries.firstOrNull { it.command == command }
