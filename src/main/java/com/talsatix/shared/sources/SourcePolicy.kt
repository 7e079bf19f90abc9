package com.talsatix.shared.sources

/**
 * Source policy: allowlist (public sites only), kill switches, per-source
 * rate limits, cache freshness and denylists.
 */
class SourcePolicy(
    val fetchedAtMs: Long,
    private val enabled: Map<Source, Boolean> = emptyMap(),
    private val perMinute: Map<Source, Int> = emptyMap(),
    val denyFeedHosts: Set<String> = emptySet(),
    val denyStreamHosts: Set<String> = emptySet(),
    val denyItunesIds: Set<String> = emptySet(),
    val denyRbUuids: Set<String> = emptySet(),
    /** Extra Radio Browser mirror hosts accepted besides the main host. */
    val radioBrowserMirrors: Set<String> = emptySet(),
    /** Global catalog kill switch; defaults to true. */
    val catalogEnabled: Boolean = true,
) {
    /** Kill switch value; DEEZER defaults to off. */
    fun enabled(source: Source): Boolean =
        enabled[source] ?: (source != Source.DEEZER)

    /** Requests per source per minute; 0 = no enforced limit. */
    fun perMinute(source: Source): Int =
        perMinute[source] ?: when (source) {
            Source.RADIO_BROWSER -> RADIO_BROWSER_PER_MINUTE
            Source.APPLE -> APPLE_PER_MINUTE
            Source.DEEZER -> DEEZER_PER_MINUTE
            Source.FEED, Source.TITLE_RULES -> 0
        }

    fun isFresh(nowMs: Long): Boolean {
        val age = nowMs - fetchedAtMs
        // A negative age, where the clock is behind fetchedAtMs, counts as stale. MAX_AGE_MS is 7
        // × 24 × 3,600,000 = 604,800,000 ms.
        return age in 0..MAX_AGE_MS
    }

    /**
     * Allowlist check: null = fetch allowed.
     */
    fun check(source: Source, url: String): RefusalReason? {
        // Every source must first pass the public-host shape check.
        checkPublic(url)?.let { return it }
        val parsed = SourceUrl.parse(url) ?: return RefusalReason.HOST
        return when (source) {
            Source.APPLE -> if (!parsed.secure) RefusalReason.SCHEME
                else if (parsed.host == APPLE_HOST) null else RefusalReason.HOST
            Source.RADIO_BROWSER -> when {
                !parsed.secure -> RefusalReason.SCHEME
                parsed.host == RADIO_BROWSER_HOST -> null
                parsed.host in radioBrowserMirrors -> null
                // Mirrors whose first label falls outside 1–40 of [a-z0-9-] must be listed in
                // radioBrowserMirrors.
                RB_MIRROR.matches(parsed.host) -> null
                else -> RefusalReason.HOST
            }
            // FEED has no secure-scheme requirement. Only the feed denylist can refuse it.
            Source.FEED -> if (hostDenied(parsed.host, denyFeedHosts)) RefusalReason.POLICY else null
            // TITLE_RULES is always refused, even after passing the public check.
            Source.TITLE_RULES -> RefusalReason.HOST
            Source.DEEZER -> if (!parsed.secure) RefusalReason.SCHEME
                else if (parsed.host == DEEZER_HOST) null else RefusalReason.HOST
        }
    }

    /** True when the stream URL is unparseable or its host is denied. */
    fun streamHostDenied(url: String): Boolean {
        // A stream URL that cannot be parsed counts as denied.
        val parsed = SourceUrl.parse(url) ?: return true
        return hostDenied(parsed.host, denyStreamHosts)
    }

    fun itunesIdAllowed(id: String): Boolean = id !in denyItunesIds

    fun rbUuidAllowed(uuid: String): Boolean = uuid !in denyRbUuids

    companion object {
        const val APPLE_HOST = "itunes.apple.com"
        const val RADIO_BROWSER_HOST = "all.api.radio-browser.info"
        const val DEEZER_HOST = "api.deezer.com"
        /** Hosts serving Deezer album art. */
        val DEEZER_IMAGE_HOSTS: Set<String> = setOf("cdn-images.dzcdn.net", "e-cdns-images.dzcdn.net")
        const val DEEZER_PER_MINUTE = 20
        const val APPLE_PER_MINUTE = 10
        const val RADIO_BROWSER_PER_MINUTE = 30
        const val MAX_AGE_MS = 7 * 24 * 3600_000L
        /** Radio Browser mirror host shape: `<name>.api.radio-browser.info`. */
        val RB_MIRROR = Regex("""^[a-z0-9-]{1,40}\.api\.radio-browser\.info$""")

        private val localSuffixes =
            listOf(".local", ".localhost", ".internal", ".lan", ".home", ".home.arpa", ".corp", ".intranet")

        /**
         * A match needs the exact host or a dot before the entry. With "example.com" listed,
         * "cdn.example.com" is denied but "badexample.com" is not.
         */
        private fun hostDenied(host: String, list: Set<String>): Boolean =
            list.any { host == it || host.endsWith(".$it") }

        /**
         * Public shape: parseable URL, no local/internal naming and a dotted
         * public-looking suffix. A name shape cannot prove public resolution;
         * [isPrivateAddress] screens resolved addresses.
         */
        fun checkPublic(url: String): RefusalReason? {
            val parsed = SourceUrl.parse(url)
                ?: return if (!url.startsWith("http://", true) && !url.startsWith("https://", true))
                    RefusalReason.SCHEME else RefusalReason.HOST
            return if (isPublicName(parsed.host)) null else RefusalReason.HOST
        }

        fun isPublicName(host: String): Boolean {
            if (host == "localhost") return false
            // Only lowercase letters pass, so a host containing uppercase letters is refused.
            if (!host.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '.' }) return false
            val labels = host.split('.')
            if (labels.size < 2 || labels.any { it.isEmpty() || it.length > 63 || it.startsWith("-") || it.endsWith("-") }) return false
            // A numeric last label is refused, which rejects dotted IPv4 literals such as
            // 10.0.0.1.
            if (labels.last().first() in '0'..'9') return false
            if (localSuffixes.any { host.endsWith(it) }) return false
            return true
        }

        /**
         * Resolved-address screen. Caller supplies the resolved bytes; an
         * address of unexpected length is treated as non-public.
         */
        fun isPrivateAddress(bytes: ByteArray): Boolean {
            // Kotlin bytes are signed, so mask to 0..255 first. Otherwise 0xC0 would read as -64
            // and fail the range checks.
            val b = bytes.map { it.toInt() and 0xFF }
            return when (b.size) {
                // b[0] >= 224 covers multicast and everything above it, including 255.255.255.255.
                4 -> (b[0] == 0 || b[0] == 10 || b[0] == 127 ||
                    (b[0] == 100 && b[1] in 64..127) || (b[0] == 169 && b[1] == 254) ||
                    (b[0] == 172 && b[1] in 16..31) || (b[0] == 192 && b[1] == 168) ||
                    (b[0] == 192 && b[1] == 0 && b[2] == 0) || (b[0] == 198 && b[1] in 18..19) || b[0] >= 224)
                16 -> {
                    // An IPv4-mapped address (::ffff:a.b.c.d) is judged by its last four bytes
                    // under the IPv4 rules.
                    val mapped = b.take(10).all { it == 0 } && b[10] == 0xFF && b[11] == 0xFF
                    when {
                        // This matches the unspecified address :: and loopback ::1.
                        b.take(15).all { it == 0 } && (b[15] == 0 || b[15] == 1) -> true
                        mapped -> isPrivateAddress(bytes.copyOfRange(12, 16))
                        (b[0] and 0xFE) == 0xFC -> true // fc00::/7
                        b[0] == 0xFE && (b[1] and 0xC0) == 0x80 -> true // fe80::/10
                        b[0] == 0xFF -> true // ff00::/8 multicast
                        else -> false
                    }
                }
                else -> true
            }
        }
    }
}
