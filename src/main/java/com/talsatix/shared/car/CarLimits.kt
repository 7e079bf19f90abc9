package com.talsatix.shared.car

/**
 * Android Auto branch limits. No platform types.
 */
data class CarLimits(
    /** Per-section page size; see [cap] for the clamped value. Default [DEFAULT_PER_SECTION]. */
    val perSection: Int = DEFAULT_PER_SECTION,
    /** Max browse tabs. */
    val maxTabs: Int = 4,
    /** Art edge in px. */
    val artSizePx: Int = CAR_ART_DEFAULT_PX,
    /** Caller UTC offset in ms. */
    val utcOffsetMs: Long = 0L,
    /** Whether the surf row is shown. Default true. */
    val surfRow: Boolean = true,
) {
    /** The per-section cap clamped to [1, 100]. */
    val cap: Int get() = perSection.coerceIn(1, 100)

    /**
     * These are fixed for every instance and, unlike perSection, are not clamped by cap.
     */
    companion object {
        // Lies inside cap's range of 1 to 100, so the default passes through unchanged.
        const val DEFAULT_PER_SECTION = 20
        const val CONTINUE_MAX = 8
        const val RECENT_MAX = 12
        const val MAX_DEPTH = 3
    }
}
