/*
 * Abstracts the native playback backend: callers open a URL under a session number, then pause,
 * resume, seek and stop, while the backend pushes EngineEvent values through listener. Volume,
 * speed and warming default to no-ops or false, so a backend overrides only what it supports.
 */
package com.talsatix.shared.player

// The native backend under the player. It loads/plays/pauses/seeks the supplied SafeMediaUrl
// and reports events.
interface AudioEngine {
    // Load url and start at startMs (live = a stream, not seekable). `handover` (live only): cut over
    // from the warmed stream (see warm).
    fun open(session: Long, url: SafeMediaUrl, live: Boolean, startMs: Long, handover: Boolean)
    fun pause()
    fun resume()
    fun seek(session: Long, ms: Long)
    fun stop()
    fun setVolume(v: Float) {}
    fun setSpeed(f: Float) {}
    // Whether THIS backend can change rate while playing.
    val speedCapable: Boolean get() = false

    // Warm a live stream so the next open(handover=true) cuts over seamlessly.
    // True if this backend can pre-warm natively. Default no.
    fun warm(url: SafeMediaUrl, live: Boolean): Boolean = false
    // Drop the warmed stream.
    fun releaseWarm() {}

    fun positionMs(): Long
    var listener: (EngineEvent) -> Unit
}
