/*
 * Holds six fixed ARGB colour pairs, background first and ink second, in a read-only list.
 */
package com.talsatix.shared.theme

/** The palettes a generated book cover plate is drawn in: background and ink (ARGB). */
object BookCoverColors {
    val palettes: List<Pair<Long, Long>> = listOf(
        0xFF1D3557L to 0xFFF1FAEEL,
        0xFF6D2E46L to 0xFFF8E9D6L,
        0xFF2D6A4FL to 0xFFECF8F1L,
        0xFF3C2F80L to 0xFFEDE9FFL,
        0xFF8C3B0FL to 0xFFFFF1E3L,
        0xFF264653L to 0xFFE9F5F2L,
    )
}
