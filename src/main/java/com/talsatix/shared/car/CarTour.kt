package com.talsatix.shared.car

/**
 * A run through a list of stations, started with [begin] and dropped once playback has
 * entered the list and then moved to a station outside it.
 */
class CarTour {
    private var ids: List<String> = emptyList()

    /** Whether playback has reached a station of the current list yet. */
    private var entered = false

    /**
     * Replaces any earlier list and resets entry, so the new tour ends only once a member has
     * played and then a non-member.
     */
    fun begin(feed: List<String>) {
        ids = feed
        entered = false
    }

    /** The members of the active list. */
    fun stations(): List<String> = ids

    /** Whether [id] is a station of the active list. */
    fun owns(id: String): Boolean = id in ids

    /** Updates the tour with the station now playing. */
    fun seen(current: String?) {
        // A null station leaves both the list and the entered flag unchanged.
        if (ids.isEmpty() || current == null) return
        when {
            current in ids -> entered = true
            // we had been there and left: our list has ended
            entered -> { ids = emptyList(); entered = false }
        }
    }

    /** The feed to continue from, given the station now playing. */
    fun feed(current: String?, phone: List<String>): List<String> =
        carScanFeed(ids, current, phone)
}
