package com.talsatix.shared.station

/** How a lookup turned out for an open attempt. */
enum class OpenResult { PLAY, NO_STREAM, NOT_FOUND, OFFLINE, UNAVAILABLE }
