package com.talsatix.shared.music

/** A top station entry with its play count. */
data class TopStation(
    val id: String,
    val slug: String,
    val name: String,
    val logo: String? = null,
    val country: String? = null,
    val plays: Int = 0,
)
