package com.talsatix.shared.theme

/** The colours of one app theme (ARGB). */
data class OcColors(
    /** Alert highlight. */
    val highlight: Long,
    /** Accent used for text and strokes. */
    val accentText: Int,
    /** Text drawn on the accent. */
    val onAccent: Int,
)

/** The app's themes. */
object OcThemes {
    /** The dim theme, which the car always uses. */
    val dim: OcColors = OcColors(highlight = 0xFFFF5A5FL, accentText = 0xFFF5B841.toInt(), onAccent = 0xFF121212.toInt())
}
