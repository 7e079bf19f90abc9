/*
 * Immutable record pairing a millisecond offset and a score with a SearchPass.
 */
package com.talsatix.shared.clip

data class ProbeAccept(
    val offsetMs: Long,
    val score: Double,
    val pass: SearchPass,
)
