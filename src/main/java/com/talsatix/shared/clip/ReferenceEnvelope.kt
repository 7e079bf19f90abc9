/*
 * Pairs a start time in ms with level bytes; equality is by identity.
 */
package com.talsatix.shared.clip

class ReferenceEnvelope(
    val fromMs: Long,
    val levels: ByteArray,
)
