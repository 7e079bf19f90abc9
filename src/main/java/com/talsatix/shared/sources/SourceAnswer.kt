package com.talsatix.shared.sources

/** The uniform result of a source fetch. */
sealed interface SourceAnswer {

    class Ok(
        val status: Int,
        val body: ByteArray,
        val etag: String?,
        val lastModified: String?,
        val finalUrl: String,
        /** The response Content-Type, when present. */
        val contentType: String?,
    ) : SourceAnswer

    /** 304 — the cached body is still valid; nothing to re-parse. */
    data class NotModified(val etag: String?, val lastModified: String?) : SourceAnswer

    data class Refused(val reason: RefusalReason) : SourceAnswer

    /** [status] is null only for a transport/timeout failure. */
    data class Failed(val status: Int?, val kind: FailureKind) : SourceAnswer
}
