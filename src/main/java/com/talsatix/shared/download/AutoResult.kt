package com.talsatix.shared.download

/** Result codes for an auto pass. */
enum class AutoResult { OK, OFF, METERED, NOT_DUE, DOWN, OUTAGE }
