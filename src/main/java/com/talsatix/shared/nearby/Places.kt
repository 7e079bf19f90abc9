package com.talsatix.shared.nearby

/** Visit-dedup window: pings this close together count as one visit. */
const val PLACE_VISIT_GAP_MS: Long = 6 * 60 * 60 * 1000L

const val PLACES_KEEP: Long = 20

/**
 * 90 days in milliseconds: 90 × 86,400,000 = 7,776,000,000.
 */
const val PLACES_PRUNE_MS: Long = 90 * 24 * 60 * 60 * 1000L

/** How many most-visited points (2+ visits only) are kept. */
const val PLACES_KEPT: Int = 3

/** Pure fold of one fresh ping into the tracker. */
fun visit(prev: PlaceVisit?, point: String, nowMs: Long): PlaceVisit {
    if (prev == null) return PlaceVisit(point, 1, nowMs, nowMs)
    // Strictly greater: a ping exactly 6 h after lastSeenMs is the same visit; an out-of-order
    // older ping never adds one.
    val newGoAround = nowMs - prev.lastSeenMs > PLACE_VISIT_GAP_MS
    // point and firstSeenMs stay from prev; lastSeenMs never moves backwards.
    return prev.copy(
        visits = prev.visits + if (newGoAround) 1 else 0,
        lastSeenMs = maxOf(prev.lastSeenMs, nowMs),
    )
}

/** Top-visited points with 2+ visits, "nearby:p:" prefixed. */
fun keptPoints(places: List<PlaceVisit>): List<String> = places
    .filter { it.visits >= 2 }
    .sortedWith(
        compareByDescending<PlaceVisit> { it.visits }
            .thenByDescending { it.lastSeenMs }
            .thenBy { it.point },
    )
    .take(PLACES_KEPT)
    .map { "nearby:p:${it.point}" }
