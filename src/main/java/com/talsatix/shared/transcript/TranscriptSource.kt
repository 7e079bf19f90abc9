package com.talsatix.shared.transcript

/**
 * parseTranscript maps only the string "feed", to FEED.
 */
enum class TranscriptSource {
    /** Publisher-supplied via the feed `transcript` array. */
    FEED,
    GENERATED,
}
