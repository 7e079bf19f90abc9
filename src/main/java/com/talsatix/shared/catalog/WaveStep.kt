package com.talsatix.shared.catalog

import kotlin.math.abs

const val WAVE_SWIPE_DISTANCE_DP = 96f
const val WAVE_SWIPE_VELOCITY_DP = 600f

/** Steps circularly through [ids] from [current]; an unknown [current] yields the
 *  first id, an empty list an empty string. */
fun nextWave(current: String, ids: List<String>, forward: Boolean): String {
    if (ids.isEmpty()) return ""
    val at = ids.indexOf(current)
    if (at < 0) return ids.first()
    // Adding size - 1 rather than subtracting 1 keeps the index non-negative: stepping back from
    // index 0 of 3 gives (0 + 2) % 3 = 2.
    return ids[(at + if (forward) 1 else ids.size - 1) % ids.size]
}

/** A drag counts only when mostly horizontal; it commits past [distance] or on a
 *  fling of at least [velocity] in the drag's direction, and follows otherwise. */
fun waveDrag(
    dx: Float,
    dy: Float,
    velocityX: Float,
    busy: Boolean,
    distance: Float,
    velocity: Float,
): WaveDrag = when {
    busy || dx == 0f || abs(dx) <= 2f * abs(dy) -> WaveDrag.NONE
    // A fling commits only when it points the same way as the drag, so an opposite fling short of
    // distance still follows.
    abs(dx) < distance && !(abs(velocityX) >= velocity && (velocityX < 0f) == (dx < 0f)) -> WaveDrag.FOLLOW
    dx < 0f -> WaveDrag.COMMIT_NEXT
    else -> WaveDrag.COMMIT_PREVIOUS
}
