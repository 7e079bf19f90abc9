package com.talsatix.shared.clip

/**
 * Sealed, so a `when` over Play, Verify and Unresolved is exhaustive. A new outcome breaks every
 * such `when` at compile time.
 */
sealed interface Decision {
    /** Play the clip as is. */
    data object Play : Decision

    /** Envelope → verify: candidates to try, the ±window, whether the
     * gate passed, and the duration delta. */
    data class Verify(
        val candidates: List<Long>,
        val windowMs: Long,
        val gatePassed: Boolean,
        val deltaMs: Long
    ) : Decision

    /** Not resolvable; carries the duration delta (0 when unknown). */
    data class Unresolved(val deltaMs: Long) : Decision
}
