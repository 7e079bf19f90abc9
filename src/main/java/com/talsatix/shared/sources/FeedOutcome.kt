package com.talsatix.shared.sources

/** How a feed refresh ended, per attempt. */
object FeedOutcome {
    /** 304 with no body. */
    const val NOT_MODIFIED = "NOT_MODIFIED"
    /** Not modified, judged by the Last-Modified date. */
    const val NOT_MODIFIED_DATE = "NOT_MODIFIED_DATE"
    /** 200 but the body is byte-identical to the last fetch. */
    const val UNCHANGED = "UNCHANGED"
    /** 200 and parsed. */
    const val PARSED = "PARSED"
    /** Host or path denied. */
    const val DENIED = "DENIED"
    /** Response exceeded the body size cap. */
    const val TOO_LARGE = "TOO_LARGE"
    /** 200 but the body is not a podcast feed. */
    const val FEED_INVALID = "FEED_INVALID"
    /** Non-2xx/non-304 response. */
    const val HTTP = "HTTP"
    /** Socket timeout. */
    const val TIMEOUT = "TIMEOUT"
    /** DNS / connection / TLS failure. */
    const val CONNECTION = "CONNECTION"
    /** Too many redirects. */
    const val REDIRECT = "REDIRECT"
}
