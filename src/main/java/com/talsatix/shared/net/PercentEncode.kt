package com.talsatix.shared.net

private const val HEX = "0123456789ABCDEF"

/**
 * Percent-encodes text: unreserved bytes pass through, everything else
 * (spaces, `/`, UTF-8 umlauts) goes out as %XX per byte.
 */
fun percentEncode(text: String): String {
    val out = StringBuilder()
    // UTF-8 bytes, so 'ü' becomes the two bytes 0xC3 0xBC, giving %C3%BC.
    for (b in text.encodeToByteArray()) {
        // Byte is signed; masking turns 0xC3 from -61 into 195.
        val v = b.toInt() and 0xff
        val c = v.toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' || c == '.' || c == '~') {
            out.append(c)
        } else {
            out.append('%').append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
    }
    return out.toString()
}
