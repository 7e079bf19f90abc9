package com.talsatix.shared.sync

/** An HTTP reply the transport could carry back: the status, the Content-Type, the
 *  ETag/Retry-After response headers, and the raw body. */
sealed interface SyncAnswer {
    /**
     * Covers any reply that reached a status line, whatever its status; the body stays raw for
     * decoding.
     */
    data class Http(
        val status: Int,
        val contentType: String?,
        val etag: String?,
        val retryAfter: String?,
        val body: String,
    ) : SyncAnswer

    /** The server could not be reached before any status line. See [reason]. */
    data class Unreachable(val reason: UnreachableReason) : SyncAnswer
}
