package com.talsatix.shared.library

/** One show row for OPML: its title, its website page and, when known, its feed URL. */
data class OpmlShow(val title: String, val pageUrl: String, val feedUrl: String? = null)
