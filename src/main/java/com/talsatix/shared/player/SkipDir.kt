package com.talsatix.shared.player

/** Direction of a skip. */
enum class SkipDir { BACK, FORWARD }
