package com.talsatix.shared.player.titles

/** Diagnostic record for the Tilde result. */
data class TildeRecord(
    /** Tilde's artist, or "" when absent. */
    val artist: String = "",
    /** Tilde's track, or "" when absent. */
    val title: String = "",
    /** Tilde's own validity judgment. */
    val ok: Boolean = false,
    /** The lower-bar likelihood signal. */
    val likely: Boolean = false,
)
