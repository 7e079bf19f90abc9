@file:JvmName("ClipOutlineKt")

package com.talsatix.shared.clip

/**
 * The binary header is 16 bytes: version(u8 = 1) bands(u8 = 16) fps(u8 = 20) (u8 = 20)
 * fromMs(u32 LE) envelopeLen(u16 LE) spectrumFrames(u16 LE).
 */
const val OUTLINE_HEADER = 16
const val OUTLINE_MAX_ENVELOPE = 10_000
const val OUTLINE_MAX_FRAMES = 2_400
const val OUTLINE_MAX_BYTES = 65_536

private const val OUTLINE_BANDS = 16
private const val OUTLINE_FPS = 20
private const val OUTLINE_PATH = "/api/v2/soundbites/"
private const val OUTLINE_URL_MAX = 512

/**
 * Decodes the binary clip-outline into a [ClipOutline]. The header, envelope length, frame count
 * and exact total size are validated; anything else returns null.
 */
fun parseOutline(bytes: ByteArray): ClipOutline? {
    // The size bounds come before any read. At least 16 bytes keeps every header index in range.
    if (bytes.size > OUTLINE_MAX_BYTES || bytes.size < OUTLINE_HEADER) return null
    // Unsigned byte reads.
    fun at(i: Int): Int = bytes[i].toInt() and 0xFF
    if (at(0) != 1 || at(1) != OUTLINE_BANDS || at(2) != OUTLINE_FPS || at(3) != OUTLINE_FPS) return null
    // Little-endian assembly. For example, bytes 0x10 0x27 0x00 0x00 give 10000.
    val ms = at(4) or (at(5) shl 8) or (at(6) shl 16) or (at(7) shl 24)
    val envelopeLength = at(8) or (at(9) shl 8)
    val spectrumFrames = at(10) or (at(11) shl 8)
    // An empty envelope is rejected, while zero spectral frames are allowed.
    if (envelopeLength == 0 || envelopeLength > OUTLINE_MAX_ENVELOPE || spectrumFrames > OUTLINE_MAX_FRAMES) return null
    // For example, an envelope of 100 and 10 frames give 16 + 100 + 160 = 276 bytes. The largest
    // valid size, 16 + 10000 + 38400 = 48416, fits under OUTLINE_MAX_BYTES.
    val expected = OUTLINE_HEADER + envelopeLength + spectrumFrames * OUTLINE_BANDS
    if (bytes.size != expected) return null
    return ClipOutline(
        ReferenceEnvelope(ms.toLong(), bytes.copyOfRange(OUTLINE_HEADER, OUTLINE_HEADER + envelopeLength)),
        spectrumFrames,
    )
}

/**
 * Accepts a relative `/api/v2/soundbites/...` outline path, or an absolute HTTPS URL on [origin]
 * under that path, and returns the full URL to fetch. Control characters, whitespace, backslashes,
 * fragments, an empty or query-only remainder, `//`, `..` and encoded dots are rejected (null).
 */
fun outlineFetchUrl(raw: String?, origin: String = "https://app.example"): String? {
    if (raw.isNullOrEmpty() || raw.length > OUTLINE_URL_MAX) return null
    // This rejects controls and space (everything at or below ' '), DEL, backslash and '#', so no
    // fragment can reach the fetch.
    if (raw.any { it <= ' ' || it == '\u007f' || it == '\\' || it == '#' }) return null
    val full = when {
        raw.startsWith(OUTLINE_PATH) -> "$origin$raw"
        // An absolute URL is accepted only when the origin itself is HTTPS.
        raw.startsWith("$origin$OUTLINE_PATH") && origin.startsWith("https://") -> raw
        else -> return null
    }
    // Shape checks run on the exact string that will be fetched.
    val tail = full.substring(origin.length + OUTLINE_PATH.length)
    if (tail.isEmpty() || tail.startsWith("?")) return null
    val path = full.substring(origin.length)
    // The "//" check covers everything after the origin. ".." and "%2e" are checked in the tail
    // including its query, so an encoded dot cannot become ".." after decoding.
    if (path.contains("//") || tail.contains("..") || tail.contains("%2e", ignoreCase = true)) return null
    return full
}
