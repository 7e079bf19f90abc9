package com.talsatix.shared.player

/** Build an inert row: present, greyed, explained. */
private fun inert(id: ItemActionId, reason: ItemReason?) =
    ItemAction(id, enabled = false, reason = reason)

/**
 * Build the ordered item sheet.
 *
 * Rules honoured:
 *  - "Play next" and "Add to queue" appear when the queue accepts the item's
 *    playable, or when there is no playable but the target is queueable.
 *  - Account actions grey out rather than vanish when signed out.
 *  - Share appears when the target is shareable or has a share URL.
 *  - Extras render last.
 *
 * [signedIn] gates the account rows; [queuedIds] drives the checkmark state.
 */
fun itemActions(
    t: ItemTarget,
    signedIn: Boolean,
    queuedIds: Set<String>,
): List<ItemAction> {
    // 8 is only an initial capacity; many extras grow the list past it.
    val out = ArrayList<ItemAction>(8)

    // Queue row(s).
    val p = t.playable
    // A playable the queue rejects hides both rows even when the target is queueable.
    if ((p != null && queueAccepts(p)) || (p == null && t.queueable)) {
        // Without a playable there is no id to match, so queued stays false.
        val queued = p != null && p.id in queuedIds
        out += ItemAction(ItemActionId.PLAY_NEXT, queued = queued)
        out += ItemAction(ItemActionId.ADD_TO_QUEUE, queued = queued)
    }

    // Favourite (stations, books) / Follow (shows, episodes).
    val member: ItemActionId? = when (t.kind) {
        ItemKind.STATION, ItemKind.BOOK ->
            t.favourite?.let { if (it) ItemActionId.UNFAVOURITE else ItemActionId.FAVOURITE }
        ItemKind.SHOW, ItemKind.EPISODE ->
            t.following?.let { if (it) ItemActionId.UNFOLLOW else ItemActionId.FOLLOW }
        ItemKind.CHAPTER -> null
    }
    member?.let {
        // Signed out, the row stays but is disabled with SIGN_IN as its reason.
        out += if (signedIn) ItemAction(it)
        else inert(it, ItemReason.SIGN_IN)
    }

    // Share — present whenever there is something to share.
    if (t.shareable || !t.shareUrl.isNullOrBlank()) out += ItemAction(ItemActionId.SHARE)

    // Extras, in order.
    t.extras.forEach {
        // An extra carrying a reason is shown disabled with that reason.
        out += if (it.reason == null) ItemAction(it.id) else inert(it.id, it.reason)
    }

    return out
}
