package com.talsatix.shared.player

/** The two display lines for a playable: a title over an optional subtitle. */
data class NowPlayingLines(val title: String, val subtitle: String?)
