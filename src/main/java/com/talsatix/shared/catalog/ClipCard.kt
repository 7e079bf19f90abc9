package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen

/** A render-ready clip card. [target] is null when the card opens nothing. */
data class ClipCard(
    val code: String,
    val title: String,
    val artwork: String?,
    val target: Screen? = null,
    val durationMs: Long = 0L,
    val show: String? = null,
)
