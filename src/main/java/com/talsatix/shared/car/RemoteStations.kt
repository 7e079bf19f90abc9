package com.talsatix.shared.car

/// A snapshot of the station id lists the remote controls turn to:
/// favourites, recents and the surf feed.
data class RemoteStations(
    val favourites: List<String>,
    val recents: List<String>,
    /// The station ids the surf feed is allowed to play.
    val surfFeed: List<String>
) {
    companion object {
        /**
         * A shared snapshot whose three lists are empty, so the remote has nothing to turn to.
         */
        val EMPTY = RemoteStations(emptyList(), emptyList(), emptyList())
    }
}
