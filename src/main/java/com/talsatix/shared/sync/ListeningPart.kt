package com.talsatix.shared.sync

/** The slices of listening state. */
enum class ListeningPart { QUEUE, SHOW_PREFS, BOOKMARKS, SAVED }
