/*
 * Checks and normalizes audio or embed URLs taken from a feed, returning "" whenever a reference
 * is rejected. `media` trims the input and rejects control characters. It uses a reference that
 * has a scheme as is, or otherwise resolves it against the feed's base URL through `resolve` and
 * `removeDots`. It then splits the result into scheme, authority and rest, and checks the port and
 * host. Numeric hosts are decoded by `ipv4` and filtered by `publicIpv4`, while names are checked
 * against `localSuffixes`; no mutable state is shared between calls.
 */
package com.talsatix.shared.feed

/**
 * Host safety checks and relative-reference resolution for URLs taken from feeds.
 */
object FeedUrls {
    /**
     * Each suffix carries its leading dot, so "box.local" is rejected but "notlocal.com" is not.
     */
    private val localSuffixes = listOf(
        ".localhost",
        ".local",
        ".internal",
        ".localdomain",
        ".lan",
        ".home",
        ".home.arpa",
    )

    /**
     * Validate or resolve one feed-owned audio/embed reference against its feed origin; "" = reject.
     * Rejects: non-http(s) schemes, empty authorities, any userinfo (@), raw control
     * characters, bracketed IPv6 literals, non-numeric ports or ports above 65535,
     * single-label hosts, hosts ending in a .local/.internal-family suffix, and
     * dotted-quad IPv4 literals outside public space.
     */
    fun media(raw: String, base: String): String {
        if (raw.isEmpty()) return ""
        val absolute = raw.trim()
        if (absolute.any { it < ' ' || it == 0x7f.toChar() }) return ""
        // A base that cannot be split as absolute makes `resolve` return null, so the reference is
        // rejected.
        val candidate = if (schemeLength(absolute) > 0) absolute else (resolve(absolute, base) ?: return "")
        val u = splitAbsolute(candidate) ?: return ""
        if (u.scheme != "http" && u.scheme != "https") return ""
        val authority = u.authority
        // Bracketed hosts are excluded here, so the `lastIndexOf(':')` below always separates host
        // from port and never cuts inside an address.
        if (authority.isEmpty() || '@' in authority || authority.startsWith("[")) return ""
        val colon = authority.lastIndexOf(':')
        val hostRaw = if (colon < 0) authority else authority.substring(0, colon)
        if (colon >= 0) {
            val port = authority.substring(colon + 1)
            // An empty port is accepted.
            if (port.isNotEmpty()) {
                if (!port.all { it in '0'..'9' }) return ""
                // A digit string too long for an Int, such as "99999999999", gives null, becomes
                // Int.MAX_VALUE and is rejected.
                if ((port.toIntOrNull() ?: Int.MAX_VALUE) > 65535) return ""
            }
        }
        // A trailing dot is dropped only for checking, so "example.com." is checked as
        // "example.com"; the returned URL keeps the authority as written.
        val host = hostRaw.lowercase().trimEnd('.')
        if (host.isEmpty()) return ""
        val ipv4 = ipv4(host)
        if (ipv4 != null) {
            if (!publicIpv4(ipv4)) return ""
        } else {
            if ('.' !in host) return ""
            if (localSuffixes.any { host.endsWith(it) }) return ""
        }
        // Only the scheme is lowercased; the authority and the rest of the URL pass through
        // unchanged.
        return "${u.scheme}://$authority${u.rest}"
    }

    private class Split(val scheme: String, val authority: String, val rest: String)

    private fun isSchemeChar(c: Char, first: Boolean): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || (!first && (c in '0'..'9' || c == '+' || c == '.' || c == '-'))

    /** Length of the scheme incl. ':' (RFC 3986 scheme grammar), or 0. */
    private fun schemeLength(s: String): Int {
        if (s.isEmpty() || !isSchemeChar(s[0], first = true)) return 0
        var i = 1
        while (i < s.length && isSchemeChar(s[i], first = false)) i++
        return if (i < s.length && s[i] == ':') i + 1 else 0
    }

    private fun splitAbsolute(url: String): Split? {
        val n = schemeLength(url)
        if (n == 0) return null
        val scheme = url.substring(0, n - 1).lowercase()
        val after = url.substring(n)
        if (!after.startsWith("//")) return null
        val body = after.substring(2)
        val end = body.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return if (end < 0) Split(scheme, body, "") else Split(scheme, body.substring(0, end), body.substring(end))
    }

    /** RFC 3986-ish resolution of relative refs (no %-decoding). */
    private fun resolve(ref: String, base: String): String? {
        val b = splitAbsolute(base.trim()) ?: return null
        // A reference starting with "//" takes only the base scheme.
        if (ref.startsWith("//")) return "${b.scheme}:$ref"
        val prefix = "${b.scheme}://${b.authority}"
        val q = b.rest.indexOfFirst { it == '?' || it == '#' }
        val basePath = (if (q < 0) b.rest else b.rest.substring(0, q)).ifEmpty { "/" }
        // The base query is carried over only when the reference is empty or only a fragment.
        val baseQuery = if (q >= 0 && b.rest[q] == '?') b.rest.substring(q).substringBefore('#') else ""
        if (ref.isEmpty()) return prefix + basePath + baseQuery
        if (ref.startsWith("?")) return prefix + basePath + ref
        if (ref.startsWith("#")) return prefix + basePath + baseQuery + ref
        val cut = ref.indexOfFirst { it == '?' || it == '#' }
        val refPath = if (cut < 0) ref else ref.substring(0, cut)
        val suffix = if (cut < 0) "" else ref.substring(cut)
        val merged = if (refPath.startsWith("/")) {
            refPath
        } else {
            // With base path "/dir/page" and reference "../a.mp3", the merged path is
            // "/dir/../a.mp3", which becomes "/a.mp3".
            basePath.substring(0, basePath.lastIndexOf('/') + 1) + refPath
        }
        return prefix + removeDots(merged) + suffix
    }

    /** RFC 3986 section 5.2.4 remove_dot_segments. */
    private fun removeDots(path: String): String {
        val out = mutableListOf<String>()
        val segments = path.split('/')
        for ((i, s) in segments.withIndex()) {
            val last = i == segments.size - 1
            when (s) {
                "." -> if (last) out.add("")
                "..", -> {
                    // Keeping the leading "" entry stops ".." from climbing above the root, so
                    // "/../a" becomes "/a".
                    if (out.size > 1) out.removeAt(out.size - 1)
                    if (last) out.add("")
                }
                else -> out.add(s)
            }
        }
        return out.joinToString("/")
    }

    private fun ipv4(host: String): IntArray? {
        val parts = host.split('.')
        // Five or more labels, as in "1.2.3.4.5", fall through to the host-name checks.
        if (parts.size !in 1..4) return null
        val values = LongArray(parts.size)
        for ((i, p) in parts.withIndex()) {
            // Each part may be decimal, octal (leading zero) or hex ("0x"), as resolvers accept.
            values[i] = ipv4Part(p) ?: return null
        }
        for (i in 0 until values.size - 1) if (values[i] > 255) return null
        // The last part fills all remaining bytes, so "127.1" is 127.0.0.1.
        if (values.last() >= (1L shl (8 * (5 - values.size)))) return null
        // For "127.1", n = 1 + (127 shl 24), which decodes to 127, 0, 0, 1.
        var n = values.last()
        for (i in 0 until values.size - 1) n += values[i] shl (8 * (3 - i))
        return IntArray(4) { ((n shr (8 * (3 - it))) and 255L).toInt() }
    }

    private fun ipv4Part(p: String): Long? {
        val (digits, radix) = when {
            p.startsWith("0x") -> p.substring(2) to 16
            // A single "0" stays decimal, "0x" alone is 0, and "08" fails the octal check, so the
            // host is then treated as a name.
            p.length > 1 && p[0] == '0' -> p.substring(1) to 8
            else -> p to 10
        }
        if (digits.isEmpty()) return if (radix == 16) 0L else null
        val ok = when (radix) {
            16 -> digits.all { it in '0'..'9' || it in 'a'..'f' }
            8 -> digits.all { it in '0'..'7' }
            else -> digits.all { it in '0'..'9' }
        }
        return if (ok) digits.toLongOrNull(radix) else null
    }

    private fun publicIpv4(a: IntArray): Boolean {
        val (x, y, z) = Triple(a[0], a[1], a[2])
        // Rejects 0/8, 10/8, 127/8, multicast and everything above it, 100.64/10, 169.254/16,
        // 172.16/12, 192.168/16, and the listed single /24 and 198.18/15 ranges.
        return x != 0 && x != 10 && x != 127 && x < 224 &&
            !(x == 100 && y in 64..127) && !(x == 169 && y == 254) &&
            !(x == 172 && y in 16..31) && !(x == 192 && y == 168) &&
            // RFC 6890 special-purpose carve-outs.
            !(x == 192 && y == 0 && (z == 0 || z == 2)) &&
            !(x == 192 && y == 88 && z == 99) &&
            !(x == 198 && (y == 18 || y == 19)) &&
            !(x == 198 && y == 51 && z == 100) &&
            !(x == 203 && y == 0 && z == 113)
    }
}
