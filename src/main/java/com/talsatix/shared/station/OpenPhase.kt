package com.talsatix.shared.station

/** Where an attempt is stuck, when it is. */
enum class OpenPhase { CONNECTING, SLOW, FAILED }
