package com.talsatix.shared.catalog

/** A hyperlink found in a note, with its [host]. */
data class NoteLink(val text: String, val url: String, val host: String)
