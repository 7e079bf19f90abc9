package com.talsatix.shared.car

import com.talsatix.shared.theme.OcColors
import com.talsatix.shared.theme.OcThemes
import kotlin.ranges.coerceIn

/**
 * Shared geometry of the surf SCAN art, as fractions of the logo box's
 * width (0 = left, 1 = right; y from the top).
 *
 * Each renderer maps `sweepDegrees` + `alert` onto its draw calls: the ring
 * shrinks by a quarter per step while counting and is solid in the alert step.
 */
data class CarScanArtSpec(
    val step: Int,
    val sweepDegrees: Int,
    val alert: Boolean,
    /** Active ring stroke. */
    val ringColor: Long,
    /** Pill fill. */
    val pillColor: Long,
    val pillTextColor: Long,
    val trackColor: Long,
) {
    companion object {
        const val RING_WIDTH = 0.055f
        const val RING_RADIUS = 0.38f
        const val RING_CENTER_Y = 0.43f

        /** App logo box, inside the ring. */
        const val LOGO_BOX = 0.52f
        const val LOGO_CENTER_Y = 0.43f

        /** Pill below the ring. */
        const val PILL_WIDTH = 0.74f
        const val PILL_HEIGHT = 0.16f
        const val PILL_CENTER_Y = 0.88f
        const val PILL_OUTLINE = 0.014f
        const val PILL_TEXT = 0.52f

        fun of(step: Int): CarScanArtSpec {
            // Steps outside 0..4 are clamped, and only step 4 is the alert step.
            val n = step.coerceIn(0, 4)
            val alert = n == 4
            // The car always uses the DIM palette, whatever theme the app is in.
            val c: OcColors = OcThemes.dim // the car uses the DIM palette
            return CarScanArtSpec(
                step = n,
                sweepDegrees = if (alert) 0 else 360 - 90 * n,
                alert = alert,
                ringColor = (if (alert) c.highlight else c.accentText.toLong()),
                pillColor = (if (alert) c.highlight else c.accentText.toLong()),
                pillTextColor = c.onAccent.toLong(),
                trackColor = 0x33FFFFFF,
            )
        }
    }
}
