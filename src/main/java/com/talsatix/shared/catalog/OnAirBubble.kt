package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/** What an on-air bubble shows and, if non-null, what a tap opens. */
data class OnAirBubble(
    val key: String,
    val title: String,
    val artist: String,
    val artwork: String?,
    val target: Screen? = null,
)
