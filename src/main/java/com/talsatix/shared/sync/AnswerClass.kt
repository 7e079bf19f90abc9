package com.talsatix.shared.sync

/**
 * How the send queue treats one received answer. A write the server refuses
 * on the merits (a JSON 4xx) stops being retried, while an answer that does not
 * come from the API itself (HTML, a proxy's status, a redirect) is held and
 * retried.
 */
internal enum class AnswerClass {
    /** The server took the write. */
    OK,

    /** 304 on a conditional GET; its own class so it can never be mistaken for a refusal. */
    NOT_MODIFIED,

    /**
     * A definite refusal on the merits: a JSON 4xx other than 401/403 and the
     * retryable 408/425/429.
     */
    PERMANENT,

    /** 401/403 answered with JSON: the session expired or was never there. */
    UNAUTHORIZED,

    /**
     * Everything else, held and retried: 5xx, non-JSON answers, 408/425/429,
     * 401/403 without JSON, redirects, and every unknown status.
     */
    DOWN,
}
