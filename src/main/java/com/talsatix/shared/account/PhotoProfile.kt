package com.talsatix.shared.account

/**
 * The per-edge photo parameters: the longest output side, JPEG quality, the
 * upload size cap and the temp-file prefix.
 */
enum class PhotoProfile(
    val maxSide: Int,
    val quality: Int,
    /** Upload size cap in bytes. */
    val maxUploadBytes: Int,
    /** Temp-file prefix identifying the edge. */
    val tempPrefix: String,
) {
    /**
     * Same values as the PhotoSize defaults.
     */
    AVATAR(
        maxSide = PhotoSize.MAX_SIDE,
        quality = PhotoSize.JPEG_QUALITY,
        maxUploadBytes = PhotoSize.MAX_UPLOAD_BYTES,
        tempPrefix = "avatar-upload",
    ),
    /**
     * 9 * 1024 * 1024 = 9,437,184 bytes.
     */
    POST(
        maxSide = 1600,
        quality = 85,
        maxUploadBytes = 9 * 1024 * 1024,
        tempPrefix = "post-photo",
    ),
}
