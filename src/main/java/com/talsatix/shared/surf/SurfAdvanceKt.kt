package com.talsatix.shared.surf

/** The warning span before the deadline, in ms. */
const val ADVANCE_WARNING_MS = 5_000L

/** Failing advances in a row after which a failing item holds instead of advancing. */
const val ADVANCE_ERROR_STREAK_MAX = 3
