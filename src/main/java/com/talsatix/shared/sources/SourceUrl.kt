/*
 * Turns an http(s) URL string into a secure flag, a lowercased host without trailing dots and an
 * optional port, and resolves a redirect location against a base URL. parse refuses control
 * characters, splits the URL with the regex, then separates host and port, with bracketed hosts
 * handled on their own path; parsePort checks the port text.
 */
package com.talsatix.shared.sources

/**
 * Scheme, host and port of an http(s) URL.
 */
class SourceUrl(
    val secure: Boolean,
    val host: String,
    val port: Int?,
) {
    companion object {
        // Scheme, authority and the rest; the authority may not contain a
        // backslash, '@' or whitespace.
        private val pattern = Regex("^(https?)://([^/?#\\\\@\\s]+)([/?#].*)?$", RegexOption.IGNORE_CASE)

        private val originPattern = Regex("^(https?://[^/?#]+)(.*)$", RegexOption.IGNORE_CASE)

        fun parse(url: String): SourceUrl? {
            // Control characters, spaces and DEL are refused outright.
            if (url.any { it.code < 0x21 || it.code == 0x7f }) return null
            val match = pattern.matchEntire(url) ?: return null
            val authority = match.groupValues[2]
            val secure = match.groupValues[1].equals("https", ignoreCase = true)

            val host: String
            val port: Int?
            if (authority.startsWith("[")) {
                val close = authority.indexOf(']')
                if (close < 0) return null
                host = authority.substring(0, close + 1)
                val rest = authority.substring(close + 1)
                // Brackets stay in the host; anything after ']' must be a valid port, or parsing
                // fails.
                port = if (rest.isNotEmpty()) parsePort(rest) ?: return null else null
            } else {
                val colon = authority.lastIndexOf(':')
                if (colon >= 0) {
                    host = authority.substring(0, colon)
                    // For "Example.COM.:8443" the host is "Example.COM." and parsePort(":8443")
                    // gives 8443.
                    port = parsePort(authority.substring(colon)) ?: return null
                } else {
                    host = authority
                    port = null
                }
            }
            // "Example.COM." becomes "example.com"; a host of only dots ends empty and is refused.
            val canonical = host.lowercase().trimEnd('.')
            if (canonical.isEmpty()) return null
            return SourceUrl(secure, canonical, port)
        }

        private fun parsePort(text: String): Int? {
            // The text keeps its colon, so lengths 2 to 6 allow one to five digits; ":0" fails the
            // range check.
            if (!text.startsWith(":") || text.length !in 2..6) return null
            val value = text.substring(1).toIntOrNull() ?: return null
            return value.takeIf { it in 1..65535 }
        }

        /** Resolves [location] against the absolute URL [base]. */
        fun resolve(base: String, location: String): String? {
            val target = location.trim()
            if (target.isEmpty()) return null
            if (target.contains("://")) return target
            val parts = originPattern.matchEntire(base) ?: return null
            val origin = parts.groupValues[1]
            // A protocol-relative location takes the base URL's scheme.
            if (target.startsWith("//")) return "${origin.substringBefore("://")}:$target"
            if (target.startsWith("/")) return origin + target
            val path = parts.groupValues[2].substringBefore('#').substringBefore('?')
            return origin + path.substringBeforeLast('/', "") + "/" + target
        }
    }
}
