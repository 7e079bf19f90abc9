package com.talsatix.shared.surf

/** Why the clock won't run, in priority order: hidden, sheet, offline, failures, buffering, paused. */
enum class HoldReason { HIDDEN, SHEET, OFFLINE, ERRORS, BUFFERING, PAUSED }
