/*
 * Holds three independent on/off switches for the sound stages; OFF is the shared all-off
 * instance.
 */
package com.talsatix.shared.player

// Advanced Sound = Even (loudness leveler) + Clear (voice shaping) + Mono. Off by default; every part independent.
data class AdvancedSound(
    val even: Boolean = false,
    val clear: Boolean = false,
    val mono: Boolean = false,
) {
    companion object {
        val OFF = AdvancedSound()
    }
}
