package com.talsatix.shared.player

/**
 * Clues about a playback error, used to classify it as a [StreamFailure].
 */
data class StreamErrorFacts(
    val cleartextRefused: Boolean,
    val httpStatus: Int?,
    val parser: Boolean,
    val badContentType: Boolean,
    val timeout: Boolean,
    val io: Boolean,
)
