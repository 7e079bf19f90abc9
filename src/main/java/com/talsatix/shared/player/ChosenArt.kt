package com.talsatix.shared.player

/** A chosen artwork plus where it came from. */
data class ChosenArt(
    val uri: String?,
    val source: ArtSource,
)
