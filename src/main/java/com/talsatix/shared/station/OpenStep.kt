package com.talsatix.shared.station

/** Which leg the attempt is on. */
enum class OpenStep { LOOKUP, PLAYER }
