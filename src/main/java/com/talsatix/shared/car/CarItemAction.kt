package com.talsatix.shared.car

import com.talsatix.shared.player.QueueWhere

/**
 * Content-scoped custom actions on a playable row. Each maps to an `oc.item.*`
 * command id and the queue position it inserts at. No platform types here.
 */
enum class CarItemAction(val command: String, val where: QueueWhere) {
    /** Insert after the currently-playing item. */
    PLAY_NEXT("oc.item.next", QueueWhere.NEXT),

    /** Append to the end of the queue. */
    ADD_QUEUE("oc.item.end", QueueWhere.END),
    /**
     * Declaration order is offer order, because carItemActions takes entries from the top.
     */
    ;
}
