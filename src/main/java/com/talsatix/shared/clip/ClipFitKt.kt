@file:JvmName("ClipFitKt")

package com.talsatix.shared.clip

/**
 * The smallest quote size, in sp, that fitting falls back to.
 */
const val QUOTE_FLOOR_SP = 15

/**
 * The largest quote size in [floorSp, startSp] whose layout still fits, by binary search.
 * [fits] must be monotone — smaller sizes fit at least when larger ones do.
 */
fun fitQuoteSp(startSp: Int, floorSp: Int = QUOTE_FLOOR_SP, fits: (Int) -> Boolean): Int {
    // A start at or below the floor returns the floor without calling fits.
    if (startSp <= floorSp) return floorSp
    var lo = floorSp
    var hi = startSp
    while (lo < hi) {
        // The upper midpoint lets lo = mid make progress. With (lo + hi) / 2 and hi = lo + 1, the
        // loop would never end.
        val mid = (lo + hi + 1) / 2
        if (fits(mid)) lo = mid else hi = mid - 1
    }
    return lo
}
