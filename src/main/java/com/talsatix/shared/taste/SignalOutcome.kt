package com.talsatix.shared.taste

/** Result of sending one signal. */
enum class SignalOutcome { SENT, UNAUTHORIZED, REFUSED, DOWN }
