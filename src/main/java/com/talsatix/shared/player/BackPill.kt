package com.talsatix.shared.player

// The rewind pill: the position to return to and the time until which it is shown.
data class BackPill(val returnMs: Long, val untilMs: Long)
