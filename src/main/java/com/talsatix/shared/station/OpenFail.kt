package com.talsatix.shared.station

/** Why an attempt failed. */
enum class OpenFail { NOT_FOUND, NO_STREAM, OFFLINE, UNAVAILABLE, PLAYER, STUCK }
