/*
 * Immutable parse result where every field defaults to empty or false.
 */
package com.talsatix.shared.player.titles

data class ParsedTitle(
    val artist: String = "",
    val title: String = "",
    val raw: String = "",
    val commercial: Boolean = false,
    val artworkUrl: String = "",
)
