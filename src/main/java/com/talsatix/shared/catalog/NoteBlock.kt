package com.talsatix.shared.catalog

/** A run of inline [spans], optionally a bullet line. */
data class NoteBlock(val spans: List<NoteSpan>, val bullet: Boolean = false)
