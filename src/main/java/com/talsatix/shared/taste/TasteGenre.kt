package com.talsatix.shared.taste

/** A genre and its weight. */
data class TasteGenre(
    val g: String,
    val w: Int,
)
