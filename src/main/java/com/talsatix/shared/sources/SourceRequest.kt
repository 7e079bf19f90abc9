package com.talsatix.shared.sources

/** One outbound read. */
data class SourceRequest(
    val url: String,
    val method: SourceMethod = SourceMethod.GET,
    val ifNoneMatch: String? = null,
    val ifModifiedSince: String? = null,
    val accept: String? = null,
    val maxBytes: Int,
    val timeoutMs: Int,
)
