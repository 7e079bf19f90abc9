package com.talsatix.shared.player

/** One meter reading. */
data class Meter(val rmsLDb: Double, val rmsRDb: Double, val gainDb: Double)
