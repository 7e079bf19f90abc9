package com.talsatix.shared.sync

/**
 * A copy of the three membership sets: favourite stations, favourite books and subscriptions.
 */
public data class MembershipSnapshot(
    val favouriteStations: Map<String, String?>,
    val favouriteBooks: Map<String, String?>,
    val subscriptions: Map<String, String?>,
)
