package com.talsatix.shared.player

/** One renderable queue row the host maps to a platform list cell. */
data class QueueRow(
    val index: Int,
    val mediaId: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val auto: Boolean = false,
    val context: Boolean = false,
)
