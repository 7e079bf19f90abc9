package com.talsatix.shared.taste

/** Why a signal was not sent. */
enum class SkipReason { SIGNED_OUT, OFFLINE, RATE, LATCHED, BAD_ID }
