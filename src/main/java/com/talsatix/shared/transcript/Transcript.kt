package com.talsatix.shared.transcript

/**
 * As parseTranscript builds it, lines is never empty, and when not timed every startMs is null.
 */
data class Transcript(
    val lines: List<TranscriptLine>,
    val source: TranscriptSource,
    /** True when there are at least two lines and most of them carry a time. */
    val timed: Boolean,
)
