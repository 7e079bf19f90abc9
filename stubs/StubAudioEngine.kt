// Stand-in for the device's audio output (the host's AudioEngine): opens what it is given, reports
// the events PlayerCore.onEngine expects (Opened, Playing, Seeked; Failed for a URL marked failing;
// Ended when a test says so or a seek reaches the end; Title when a test says so), keeps a
// position on the wall clock, warms whatever it is asked to (keeping the warmed URL), and plays no sound.
package com.talsatix.stubs

import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.EngineEvent
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.TitleSource

/** A silent AudioEngine; [durationMs] is what every opened on-demand URL reports. */
class StubAudioEngine(var durationMs: Long = 3_600_000L) : AudioEngine {
    override var listener: (EngineEvent) -> Unit = {}
    override val speedCapable: Boolean get() = true

    /** Every URL opened, in order. */
    val opened: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** URLs that fail on open, with the facts reported. */
    val failing: MutableMap<String, StreamErrorFacts> = java.util.concurrent.ConcurrentHashMap()
    @Volatile var rate: Float = 1f
    @Volatile private var session = 0L
    @Volatile private var baseMs = 0L
    @Volatile private var since: Long? = null

    override fun open(session: Long, url: SafeMediaUrl, live: Boolean, startMs: Long, handover: Boolean) {
        this.session = session
        opened += url.href
        baseMs = startMs
        since = null
        failing[url.href]?.let { return listener(EngineEvent.Failed(session, it)) }
        listener(EngineEvent.Opened(session, if (live) null else durationMs, !live))
        since = System.currentTimeMillis()
        listener(EngineEvent.Playing(session))
    }

    override fun pause() { baseMs = positionMs(); since = null }
    override fun resume() { if (since == null) since = System.currentTimeMillis(); listener(EngineEvent.Playing(session)) }
    override fun stop() { baseMs = 0L; since = null }
    override fun setSpeed(f: Float) { rate = f }
    /** The URL warmed now, null once released. */
    @Volatile var warmed: String? = null
    override fun warm(url: SafeMediaUrl, live: Boolean): Boolean { warmed = url.href; return true }
    override fun releaseWarm() { warmed = null }

    override fun seek(session: Long, ms: Long) {
        if (ms >= durationMs) return end() // a seek to the end ends the stream, as a device player does
        baseMs = ms
        if (since != null) since = System.currentTimeMillis()
        listener(EngineEvent.Seeked(session, ms))
    }

    override fun positionMs(): Long = baseMs + (since?.let { System.currentTimeMillis() - it } ?: 0L)

    /** The open stream ends (an on-demand item reaches its end). */
    fun end() { baseMs = durationMs; since = null; listener(EngineEvent.Ended(session)) }

    /** The open stream sends an ICY title. */
    fun title(raw: String) = listener(EngineEvent.Title(session, null, null, raw, TitleSource.ICY))
}
