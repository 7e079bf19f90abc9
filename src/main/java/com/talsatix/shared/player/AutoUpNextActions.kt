/*
 * Holds the autopilot switch, excludes items by mediaId and resolves an id to a playable item, or
 * null.
 */
package com.talsatix.shared.player

// Up Next autopilot actions: the on/off preference, per-item exclusions (not now / played)
// and playable resolution.
interface AutoUpNextActions {
    var on: Boolean
    fun notNow(mediaId: String)
    fun markPlayed(mediaId: String)
    fun item(mediaId: String): PlayableItem?
}
