package com.talsatix.shared.station

/** Why an attempt ended without opening. */
enum class OpenCancel { TAP, STOP, OTHER }
