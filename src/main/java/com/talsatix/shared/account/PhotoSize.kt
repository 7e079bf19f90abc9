package com.talsatix.shared.account

import kotlin.math.max

/**
 * The local image math: output size, decode sample size and EXIF orientation.
 */
object PhotoSize {
    const val MAX_SIDE = 1024
    const val JPEG_QUALITY = 85
    const val MAX_UPLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_SOURCE_BYTES = 40 * 1024 * 1024

    /**
     * Output size for a scaled edge: input never up-scales, and each edge floors
     * at 1px. `<= 0` dims give (0,0).
     */
    fun target(
        width: Int,
        height: Int,
        maxSide: Int = MAX_SIDE,
    ): Pair<Int, Int> {
        // Zero or negative on either side gives (0,0) before any division.
        if (width <= 0 || height <= 0) return 0 to 0
        val longest = max(width, height)
        if (longest <= maxSide) return width to height
        // Long math keeps width * maxSide from overflowing Int. For example, 4000x3000 at 1024
        // gives 1024x768. For 10000x5 the short side rounds to 0 and is floored to 1.
        return max(1, (width.toLong() * maxSide / longest).toInt()) to
            max(1, (height.toLong() * maxSide / longest).toInt())
    }

    /**
     * Power-of-two decode sample that keeps the decoded image at >= 2x the edge
     * target.
     */
    fun sampleSize(
        width: Int,
        height: Int,
        maxSide: Int = MAX_SIDE,
    ): Int {
        var sample = 1
        var longest = max(width, height)
        // Halves only while the halved side stays at least 2 * maxSide. For example, 5000 at 1024:
        // 2500 >= 2048 gives sample 2, then 1250 stops the loop, so the result is 2.
        while (longest / 2 >= maxSide * 2) {
            longest /= 2
            sample *= 2
        }
        return sample
    }

    /**
     * EXIF orientation values: 1 normal, 2 mirrored, 3/6/8 rotations, 4/5/7
     * flipped rotations. Unknown values leave the pixels unchanged.
     */
    fun turn(orientation: Int): Turn =
        when (orientation) {
            // Mirroring is horizontal. It is applied together with the rotation in degrees.
            2 -> Turn(0, true)
            3 -> Turn(180, false)
            4 -> Turn(180, true)
            5 -> Turn(270, true)
            6 -> Turn(90, false)
            7 -> Turn(90, true)
            8 -> Turn(270, false)
            else -> Turn(0, false)
        }

    data class Turn(
        val degrees: Int,
        val mirror: Boolean,
    )
}
