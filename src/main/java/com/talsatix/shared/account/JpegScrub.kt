package com.talsatix.shared.account

/**
 * Pure metadata stripper: walk the marker segments between SOI and SOS; DROP the
 * APP1 (0xE1) / APP13 (0xED) / COM (0xFE) segments (EXIF incl. GPS, IPTC,
 * comments), keep everything else verbatim; once SOS (0xDA) is reached copy the
 * REST OF THE BYTES verbatim (entropy data).
 *
 * Non-JPEG or malformed structure fails closed by RETURNING THE INPUT UNCHANGED.
 */
object JpegScrub {
    fun strip(jpeg: ByteArray): ByteArray {
        // Needs the SOI marker FF D8. Shorter input, or input without it, comes back as the same
        // array.
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return jpeg
        // Sized to the input, because dropping segments only ever shrinks the output.
        val out = ByteArray(jpeg.size)
        out[0] = jpeg[0]
        out[1] = jpeg[1]
        var o = 2
        var i = 2
        while (true) {
            // A marker plus its 2-byte length needs 4 bytes.
            if (i + 4 > jpeg.size) return jpeg // truncated — fail closed
            if (jpeg[i] != 0xFF.toByte()) return jpeg // not at a marker — fail closed
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker == 0xDA) { // SOS: the rest of the file IS entropy data
                jpeg.copyInto(out, o, i, jpeg.size)
                o += jpeg.size - i
                // Trimmed to the bytes actually written.
                return out.copyOf(o)
            }
            if (marker == 0xFF) { // fill byte: skip it
                i += 1
                continue
            }
            // Big-endian length. For example, bytes 00 10 give 16, so the segment spans 18 bytes
            // including its marker.
            val len = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
            // the 2-byte length counts itself, so it is at least 2
            if (len < 2 || i + 2 + len > jpeg.size) return jpeg
            val drop = marker == 0xE1 || marker == 0xED || marker == 0xFE
            if (!drop) {
                jpeg.copyInto(out, o, i, i + 2 + len)
                o += 2 + len
            }
            i += 2 + len
        }
    }
}
