/*
 * Holds millisecond spans, an accept value, a uniqueness flag and a SearchPass.
 */
package com.talsatix.shared.clip

data class Probe(
    val candidateMs: Long,
    val windowMs: Long,
    val searchMs: Long,
    val accept: Double,
    val unique: Boolean,
    val tailMs: Long,
    val pass: SearchPass,
)
