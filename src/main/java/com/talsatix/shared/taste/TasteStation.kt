package com.talsatix.shared.taste

/** A station id and its weight. */
data class TasteStation(
    val id: String,
    val w: Int,
)
