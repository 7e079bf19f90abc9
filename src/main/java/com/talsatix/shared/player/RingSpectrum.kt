package com.talsatix.shared.player

// Source of per-bar spectrum values for the ring.
interface RingSpectrum {
    fun start()
    fun stop()
    // Writes per-bar values into [dst]; returns whether a reading was available.
    fun read(dst: FloatArray, nowMs: Long): Boolean
}
