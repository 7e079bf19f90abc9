package com.talsatix.shared.taste

/**
 * For example, picksLeft(2) is 3 and picksLeft(9) is 0; negative counts act as zero.
 */
const val TUNE_GOAL = 5

/** How many picks are still needed to reach [TUNE_GOAL]. */
fun picksLeft(signals: Int): Int = maxOf(0, TUNE_GOAL - maxOf(0, signals))
