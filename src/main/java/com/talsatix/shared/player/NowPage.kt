package com.talsatix.shared.player

/** The Now full page's sections. */
enum class NowPage { ARTWORK, CHAPTERS, NOTES, TRANSCRIPT }
