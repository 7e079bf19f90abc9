/*
 * Maps five wave ids to ARGB accents; linkedMapOf keeps insertion order, so iteration follows the
 * shown order.
 */
package com.talsatix.shared.theme

/** The accent colour (ARGB) of each wave, keyed by wave id, in the order the waves are shown. */
object WaveColors {
    val byId: Map<String, Long> = linkedMapOf(
        "pulse" to 0xFFFF5A5FL,
        "hype" to 0xFFFF9F1CL,
        "flow" to 0xFF2EC4B6L,
        "roots" to 0xFF8AC926L,
        "voices" to 0xFF6A7FDBL,
    )
}
