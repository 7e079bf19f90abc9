package com.talsatix.shared.sync

/**
 * A value made safe to end a URL path with. Every byte outside the unreserved
 * characters is percent-encoded, so a value carrying `/` or `?` stays one
 * path segment.
 */
fun pathSegment(text: String): String = buildString {
    // UTF-8 bytes, masked to 0..255 so every escape is two hex digits, e.g. newline gives %0A.
    for (byte in text.encodeToByteArray()) {
        val c = byte.toInt() and 0xFF
        when (c.toChar()) {
            in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '.', '_', '~' -> append(c.toChar())
            else -> append('%').append(c.toString(16).uppercase().padStart(2, '0'))
        }
    }
}
