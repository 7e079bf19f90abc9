/*
 * Holds a station's identity and display name; the logo URL may be absent.
 */
package com.talsatix.shared.music

data class LiveStation(
    val id: String,
    val slug: String,
    val name: String,
    val logoUrl: String?,
)
