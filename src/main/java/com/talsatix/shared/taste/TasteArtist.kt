package com.talsatix.shared.taste

/** An artist key with its weight. */
data class TasteArtist(val k: String, val w: Int)
