package com.talsatix.shared.radioguide

/**
 * One concrete broadcast airing in epoch ms (UTC).
 */
data class Airing(val startMs: Long, val endMs: Long)
