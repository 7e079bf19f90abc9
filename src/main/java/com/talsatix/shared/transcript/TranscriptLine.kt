package com.talsatix.shared.transcript

/** One cue. [startMs] null when the line has no usable time. */
data class TranscriptLine(val startMs: Long?, val speaker: String?, val text: String)
