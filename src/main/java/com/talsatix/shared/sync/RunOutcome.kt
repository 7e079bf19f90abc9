/*
 * Pairs a FlushOutcome with a readsOff flag; as a data class, two outcomes are equal when both
 * fields match.
 */
package com.talsatix.shared.sync

data class RunOutcome(val flush: FlushOutcome, val readsOff: Boolean)
