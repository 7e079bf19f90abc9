package com.talsatix.shared.clip

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

//  Clip backdrop tint. The backdrop is the theme ground base blended with
//  a tint at the largest share (≤ 0.55, in 0.01 steps) that keeps every
//  foreground at ≥ 4.5 contrast; the plain base when no share does.
//
//  Every check happens on the resolved pixel. Colours are 0xAARRGGBB
//  Long values.

const val CLIP_TINT_MAX_SHARE = 0.55
const val CLIP_TEXT_RATIO = 4.5
private const val SHARE_STEP = 0.01

/** WCAG 2.x contrast ratio of fg (alpha-composited over bg) against bg. */
fun contrastRatio(fg: Long, bg: Long): Double {
    // The foreground is composited over bg by its own alpha before measuring, so a translucent
    // colour is judged as the pixel it resolves to; alpha 0 gives ratio 1.
    val a = ((fg shr 24) and 0xff) / 255.0
    val l1 = luminance(
        mixForContrast(fg, a, bg, 16),
        mixForContrast(fg, a, bg, 8),
        mixForContrast(fg, a, bg, 0)
    )
    val l2 = luminance(channel(bg, 16), channel(bg, 8), channel(bg, 0))
    return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
}

/**
 * The opaque backdrop colour.
 *
 * @param ground  theme ground base (its alpha is forced opaque)
 * @param tint    tint colour, or null for no tint (then the base ground
 *                is returned)
 * @param foregrounds ARGB colours that will render on the result
 */
fun clipBackdrop(ground: Long, tint: Long?, foregrounds: List<Long>): Long {
    // The ground's alpha byte is dropped, so the backdrop and every blend built on it are always
    // opaque.
    val base = (0xFF_000000L) or (ground and 0xFFFFFFL)
    if (tint == null) return base
    var share = CLIP_TINT_MAX_SHARE
    // Shares go 0.55, 0.54, … down by repeated subtraction, so the last one tried is near 0.01 and
    // share 0 is never tried. With no foregrounds, 0.55 passes at once.
    while (share > 0.0) {
        val bg = blendTint(base, tint, share)
        val allPass = foregrounds.all { contrastRatio(it, bg) >= CLIP_TEXT_RATIO }
        if (allPass) return bg
        share -= SHARE_STEP
    }
    return base
}

/** The blend step: each RGB channel is tint at `share` plus ground for
 *  the rest, rounded; the result is opaque. */
fun blendTint(ground: Long, tint: Long, share: Double): Long {
    fun mix(shift: Int): Long {
        val t = channel(tint, shift)
        val g = channel(ground, shift)
        // Example: tint 255, ground 0, share 0.55 gives 140.25, which rounds to 140.
        return (t * share + g * (1 - share)).roundToLong().coerceIn(0, 255)
    }
    return (0xFF_000000L) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
}

private fun channel(argb: Long, shift: Int): Double = ((argb shr shift) and 0xFF).toDouble()

private fun lin(c: Double): Double {
    val s = c / 255.0
    return if (s <= 0.04045) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
}

private fun luminance(r: Double, g: Double, b: Double): Double =
    0.2126 * lin(r) + 0.7152 * lin(g) + 0.0722 * lin(b)

private fun mixForContrast(fg: Long, a: Double, bg: Long, shift: Int): Double =
    channel(fg, shift) * a + channel(bg, shift) * (1 - a)
