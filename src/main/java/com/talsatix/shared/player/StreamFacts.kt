package com.talsatix.shared.player

/**
 * Stream-wide facts: codec, profile, declared bitrate and time to first byte.
 * Null means the value was not reported.
 */
data class StreamFacts(
    val codec: String?,
    val profile: String?,
    val bitrate: Int?,
    val firstByteMs: Long?,
)
