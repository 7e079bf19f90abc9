package com.talsatix.shared.catalog

/** One clip shown as a circle. */
data class ClipCircle(
    val code: String,
    val title: String,
    val artwork: String? = null,
    val durationMs: Long = 0L,
    val show: String? = null,
)
