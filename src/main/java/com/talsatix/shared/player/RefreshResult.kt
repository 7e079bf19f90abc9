package com.talsatix.shared.player

/** The outcome kinds of one refresh attempt. Data only: the host interprets them. */
enum class RefreshResult { FRESH, SAME, NOT_FOUND, DOWN, REFUSED, SKIPPED }
