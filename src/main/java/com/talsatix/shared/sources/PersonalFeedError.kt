/*
 * Maps string error codes to feed errors; the last three entries have no code, so of can never
 * return them.
 */
package com.talsatix.shared.sources

enum class PersonalFeedError(val code: String?) {
    INVALID_FEED_URL("invalid_feed_url"),
    FEED_URL_CREDENTIALS("feed_url_credentials"),
    PERSONAL_FEED_LIMIT("personal_feed_limit"),
    FEED_UNREACHABLE("feed_unreachable"),
    FEED_BLOCKED("feed_blocked"),
    FEED_INVALID("feed_invalid"),
    FEED_EMPTY("feed_empty"),
    RATE_LIMITED("rate_limited"),
    UNAVAILABLE("personal_feeds_unavailable"),
    INVALID_OPML("invalid_opml"),
    OPML_TOO_LARGE("opml_too_large"),
    NOT_FOUND("not_found"),
    SIGNED_OUT(null),
    NETWORK(null),
    SERVER(null);

    companion object {
        /**
         * A null or unknown code returns null rather than matching a code-less entry.
         */
        fun of(code: String?): PersonalFeedError? = entries.firstOrNull { it.code != null && it.code == code }
    }
}
