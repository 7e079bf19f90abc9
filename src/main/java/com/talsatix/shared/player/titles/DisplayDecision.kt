/*
 * Carries a display verdict with the name of the rule that decided it.
 */
package com.talsatix.shared.player.titles

data class DisplayDecision(val verdict: DisplayVerdict, val reason: String)
