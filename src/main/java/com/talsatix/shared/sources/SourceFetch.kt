package com.talsatix.shared.sources

/** The HTTP policy for a source fetch. */
object SourceFetch {

    const val MAX_REDIRECTS = 5

    private val REDIRECTS = setOf(301, 302, 303, 307, 308)

    /**
     * Redirects are followed manually so every hop's target is checked again; an https to
     * http downgrade is refused. One deadline spans all hops, and each hop is given only the
     * time that remains.
     *
     * [hop] performs one raw HTTP request for a URL within the given timeout.
     */
    fun run(
        request: SourceRequest,
        nowMs: () -> Long,
        publicOnly: Boolean = true,
        hop: (url: String, timeoutMs: Int) -> SourceHop,
    ): SourceAnswer {
        val deadline = nowMs() + request.timeoutMs
        var url = request.url
        var hops = 0
        var secure = SourceUrl.parse(url)?.secure ?: false
        var etag: String? = null
        var lastMod: String? = null
        var lastStatus = 0
        var lastHeaders: Map<String, String> = emptyMap()
        var lastBody = ByteArray(0)

        while (true) {
            // Refuse a private/loopback/reserved current target before connecting.
            if (publicOnly) {
                SourcePolicy.checkPublic(url)?.let { return SourceAnswer.Refused(it) }
            } else if (SourceUrl.parse(url) == null) {
                return SourceAnswer.Refused(RefusalReason.HOST)
            }

            val remaining = deadline - nowMs()
            // Clamp BEFORE Long->Int: a remaining budget past Int.MAX (~24.8 days) would wrap
            // NEGATIVE under a plain .toInt() and trip `remaining<=0` into a phantom TIMED_OUT.
            val remainingInt = minOf(remaining, Int.MAX_VALUE.toLong()).toInt()
            if (remainingInt <= 0) return SourceAnswer.Failed(null, FailureKind.TIMEOUT)

            when (val h = hop(url, remainingInt)) {
                SourceHop.TooLarge -> return SourceAnswer.Refused(RefusalReason.SIZE)
                SourceHop.TimedOut -> return SourceAnswer.Failed(null, FailureKind.TIMEOUT)
                SourceHop.Failed -> return SourceAnswer.Failed(null, FailureKind.CONNECTION)
                SourceHop.Blocked -> return SourceAnswer.Refused(RefusalReason.HOST)
                is SourceHop.Response -> {
                    lastStatus = h.status
                    lastHeaders = h.headers
                    lastBody = h.body
                    etag = h.headers["etag"]
                    lastMod = h.headers["last-modified"]

                    if (lastStatus == 304) {
                        return SourceAnswer.NotModified(etag, lastMod)
                    }
                    if (lastStatus !in REDIRECTS) break

                    // A redirect status with no Location is terminal HTTP, not success.
                    val location = h.headers["location"] ?: return SourceAnswer.Failed(lastStatus, FailureKind.HTTP)
                    // Resolve to an absolute URL against the CURRENT one.
                    val next = SourceUrl.resolve(url, location) ?: return SourceAnswer.Failed(lastStatus, FailureKind.HTTP)

                    hops += 1
                    if (hops > MAX_REDIRECTS) return SourceAnswer.Refused(RefusalReason.REDIRECT)
                    val nextSecure = SourceUrl.parse(next)?.secure ?: return SourceAnswer.Refused(RefusalReason.REDIRECT)
                    if (secure && !nextSecure) return SourceAnswer.Refused(RefusalReason.REDIRECT)
                    secure = nextSecure
                    url = next
                }
            }
        }

        // A non-success status is reported as an HTTP failure.
        if (lastStatus !in 200..299) {
            return SourceAnswer.Failed(lastStatus, FailureKind.HTTP)
        }
        return SourceAnswer.Ok(lastStatus, lastBody, etag, lastMod, url, lastHeaders["content-type"])
    }
}
