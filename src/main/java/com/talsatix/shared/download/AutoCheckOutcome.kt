/*
 * Holds one auto-check's result, the shows it read and the count of failed shows.
 */
package com.talsatix.shared.download

data class AutoCheckOutcome(
    val result: AutoResult,
    val shows: List<AutoShow>,
    val failed: Int,
)
