/*
 * Checks a raw string as an absolute http or https address, returning Rejected with the first
 * failing reason or Ok with the trimmed text, its scheme and its host. schemeLength measures the
 * scheme. The authority between the leading slashes and the first path, query or fragment
 * delimiter is then split into host and optional port.
 */
package com.talsatix.shared.player

const val MAX_MEDIA_URL_LENGTH = 2048

const val MAX_REDIRECT_URL_LENGTH = 8192

private fun rejected(reason: MediaUrlRejection): SafeMediaUrlResult = SafeMediaUrlResult.Rejected(reason)

private fun isSchemeChar(c: Char, first: Boolean): Boolean =
    (c in 'a'..'z') || (c in 'A'..'Z') || (!first && (c in '0'..'9' || c == '+' || c == '.' || c == '-'))

private fun schemeLength(s: String): Int {
    if (s.isNotEmpty() && isSchemeChar(s[0], true)) {
        var i = 1
        while (i < s.length && isSchemeChar(s[i], false)) i++
        return if (i < s.length && s[i] == ':') i + 1 else 0
    }
    return 0
}

fun parseSafeMediaUrl(
    raw: String?,
    maxLength: Int = MAX_MEDIA_URL_LENGTH,
): SafeMediaUrlResult {
    if (raw == null) return rejected(MediaUrlRejection.NOT_A_STRING)
    val href = raw.trim()
    if (href.isEmpty()) return rejected(MediaUrlRejection.EMPTY)
    if (href.length > maxLength) return rejected(MediaUrlRejection.TOO_LONG)
    // Any space, control character or DEL anywhere is rejected, so whitespace inside the address
    // is never accepted.
    if (href.any { it.code <= 0x20 || it.code == 0x7f }) {
        return rejected(MediaUrlRejection.CONTROL_CHARACTERS)
    }
    if (href.startsWith("//") || href.startsWith("\\\\")) {
        return rejected(MediaUrlRejection.PROTOCOL_RELATIVE)
    }
    val schemeLen = schemeLength(href)
    if (schemeLen == 0) return rejected(MediaUrlRejection.RELATIVE_REFERENCE)
    val scheme: MediaUrlScheme
    when (href.substring(0, schemeLen - 1).lowercase()) {
        "http" -> scheme = MediaUrlScheme.HTTP
        "https" -> scheme = MediaUrlScheme.HTTPS
        else -> return rejected(MediaUrlRejection.UNSUPPORTED_SCHEME)
    }
    val rest = href.substring(schemeLen)
    // A backslash after the scheme or a missing "//" is treated as malformed.
    if (rest.contains('\\') || !rest.startsWith("//")) return rejected(MediaUrlRejection.MALFORMED)

    val afterLocation = rest.substring(2)
    // The authority ends at the first '/', '?' or '#'; with none of them, the whole remainder is
    // the authority.
    val delim = afterLocation.indexOfFirst { it == '/' || it == '?' || it == '#' }
    val authority = if (delim < 0) afterLocation else afterLocation.substring(0, delim)
    if (authority.contains('@')) return rejected(MediaUrlRejection.EMBEDDED_CREDENTIALS)
    if (authority.isEmpty()) return rejected(MediaUrlRejection.MALFORMED)

    val host: String
    val port: String?
    if (authority.startsWith("[")) {
        val close = authority.indexOf(']')
        if (close < 0) return rejected(MediaUrlRejection.MALFORMED)
        // The host keeps its brackets, so "[::1]:80" gives host "[::1]" and port "80".
        host = authority.substring(0, close + 1)
        val tail = authority.substring(close + 1)
        if (tail.isEmpty()) {
            port = null
        } else if (!tail.startsWith(":")) {
            return rejected(MediaUrlRejection.MALFORMED)
        } else {
            port = tail.substring(1)
        }
        if (host.length <= 2) return rejected(MediaUrlRejection.MALFORMED) // empty `[]`.
    } else {
        val colon = authority.indexOf(':')
        host = if (colon < 0) authority else authority.substring(0, colon)
        // A trailing colon leaves an empty port, which the port check below skips and so accepts.
        port = if (colon < 0) null else authority.substring(colon + 1)
    }
    if (host.isEmpty()) return rejected(MediaUrlRejection.MALFORMED)
    if (!port.isNullOrEmpty()) {
        if (!port.all { it in '0'..'9' }) return rejected(MediaUrlRejection.MALFORMED)
        // Digit strings too long for Int give null here and are rejected.
        val numeric = port.toIntOrNull() ?: return rejected(MediaUrlRejection.MALFORMED)
        if (numeric > 65535) return rejected(MediaUrlRejection.MALFORMED)
    }

    // The original bytes are returned untouched — only trimmed.
    return SafeMediaUrlResult.Ok(SafeMediaUrl(href, scheme, host))
}
