package com.talsatix.shared.player

/** Observable state of the current live session. */
enum class LiveStatus { NORMAL, RECONNECTING, UNREACHABLE }
