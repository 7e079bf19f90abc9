package com.talsatix.shared.catalog

/** A previously-shown card: its stable [ShelfCard.id] and when it was shown (ms). */
data class Shown(val id: String, val atMs: Long)
