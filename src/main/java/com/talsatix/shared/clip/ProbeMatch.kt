package com.talsatix.shared.clip

/**
 * score adds ncc and tailNcc, so 0.9 and 0.8 give 1.7, exceeding 1.
 */
data class ProbeMatch(
    val lagMs: Long,
    val ncc: Double,
    val second: Double,
    val tailNcc: Double,
) {
    // Combined head and tail correlation
    val score: Double get() = ncc + tailNcc
}
