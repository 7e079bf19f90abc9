package com.talsatix.shared.sources

/** Headers and cheap fingerprints gathered from an RSS fetch. */
data class FeedMeta(
    val etag: String?,
    val lastModified: String?,
    val bodySha256: String?,
    val bodyBytes: Long?,
)
