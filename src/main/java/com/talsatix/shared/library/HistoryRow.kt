package com.talsatix.shared.library

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.RecordKind

/**
 * [target] — the detail screen to open on tap, or `null` for non-navigable rows
 *  (depubbed entry, or a book whose slug isn't carried by the legacy descriptor).
 * [play] — non-null only where a compact "resume" tap is safe; `null` for books
 *  (a descriptor can't distinguish a chapter from a whole book, so tapping a book
 *  routes to its detail screen instead of resuming a possibly-wrong chapter).
 * [item] — the rebuilt whole-file descriptor (owner + full envelope), the thing
 *  you actually play for this row. Kept separate from [play] so a *book* can still
 *  open its detail screen (tap) while still being playable from the overflow menu.
 *  `null` when the descriptor couldn't be decoded/rebuilt.
 */
data class HistoryRow(
    val kind: RecordKind,
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val target: Screen?,
    val play: PlayableItem?,
    val item: PlayableItem? = null,
) {
    /**
     * Station-only: the row id is a local `rb-` id. Detection is id-prefix, so it
     * doesn't depend on the target being navigable (a rb- station row typically
     * has target == null).
     */
    val localOnly: Boolean get() = kind == RecordKind.STATION && isRbLocalId(id)
}
