package com.talsatix.shared.player

/** The result of a restore read: what was restored, and why. */
data class RestoreRead(
    val restored: Restored?,
    val reason: RestoreReason,
)
