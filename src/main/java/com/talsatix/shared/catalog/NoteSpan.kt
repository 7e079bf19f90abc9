package com.talsatix.shared.catalog

/** One inline span of note text: plain (optionally bold/italic), a link, or a timestamp in seconds. */
sealed interface NoteSpan {
    data class Text(val text: String, val bold: Boolean = false, val italic: Boolean = false) : NoteSpan
    data class Link(val text: String, val url: String) : NoteSpan
    /**
     * Display [text] is kept apart from [seconds]; both must describe one moment.
     */
    data class Time(val text: String, val seconds: Long) : NoteSpan
}
