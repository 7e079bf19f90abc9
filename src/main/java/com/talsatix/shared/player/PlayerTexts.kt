package com.talsatix.shared.player

/** Reload / error copy, injected. */
data class PlayerTexts(
    val reconnecting: String,
    val unreachable: String,
    val episodeUnplayable: String,
    val chapterUnplayable: String,
)
