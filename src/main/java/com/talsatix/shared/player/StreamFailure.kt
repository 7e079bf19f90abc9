package com.talsatix.shared.player

/**
 * How a playback error is classified.
 */
enum class StreamFailure {
    NETWORK,
    TIMEOUT,
    HTTP_RETRYABLE,
    HTTP_FATAL,

    /** Cleartext (HTTP) was refused. */
    CLEARTEXT_REFUSED,
    UNSUPPORTED,
    /**
     * Catch-all when no other classification applies.
     */
    OTHER,
}
