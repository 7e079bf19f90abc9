package com.talsatix.shared.video

/**
 * Owns the in-app video lifecycle. The shell supplies a [VideoHost] that shows the page it is
 * given and reports back what the page said; every decision about state is made here.
 */
class VideoSession(
    /** The in-app surface, or null when there is none. */
    private val host: VideoHost?,
    private val audio: VideoAudio,
    /** Hands a watch URL to the system for anything the surface refuses. */
    private val handOff: (url: String) -> Boolean,
    private val clock: VideoClock,
    private val lang: () -> String,
    private val log: (String) -> Unit,
) {
    var state: VideoState = VideoState.Idle
        private set

    private val listeners = mutableListOf<(VideoState) -> Unit>()
    private val blocked = LinkedHashSet<String>()
    /**
     * True only while this session owes the shared audio a resume because it paused it.
     * resumeIfOwed and the handoff paths clear it.
     */
    private var owed = false
    private var ready = false
    /**
     * Set when a new page replaces an open one, and cleared by the new page's Ready.
     */
    private var swapping = false
    private var cancelTimer: (() -> Unit)? = null

    /** The last volume asked for, re-applied when a ready event arrives. */
    private var volume: Int? = null

    /** Whether play/pause can be driven right now: an open video on a host that supports controls. */
    val controllable: Boolean get() = state is VideoState.Open && host?.controls == true

    fun setPlaying(playing: Boolean): Boolean {
        if (!controllable) return false
        host?.control(if (playing) VideoControl.Play else VideoControl.Pause)
        return true
    }

    fun setVolume(percent: Int) {
        // For example, 150 becomes 100 and -5 becomes 0.
        val clamped = percent.coerceIn(0, 100)
        // Drop only consecutive duplicates.
        if (clamped == volume) return
        volume = clamped
        // Before Ready the value is only stored, and the Ready handler applies it.
        if (controllable && ready) host?.control(VideoControl.Volume(clamped))
    }

    fun observe(listener: (VideoState) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    private fun set(next: VideoState) {
        // Data classes compare by value, so a repeated Open with the same id and phase is not
        // re-broadcast.
        if (next == state) return
        state = next
        // Iterating a copy lets a listener unsubscribe during dispatch.
        listeners.toList().forEach { it(next) }
    }

    private fun stopTimer() {
        cancelTimer?.invoke()
        cancelTimer = null
    }

    fun watch(id: String): WatchResult {
        val id = videoIdOrNull(id) ?: return WatchResult.INVALID
        val h = host
        // Ids that failed as embed-blocked skip the surface and go straight to the system.
        if (h == null || id in blocked) return browser(id)

        val wasOpen = state is VideoState.Open
        val page = videoPageUrl(id, lang()) ?: return WatchResult.INVALID

        val accepted = h.show(page, ::onMessage, ::onClosed)
        if (!accepted) {
            // The surface refused the page: tear down a session that was open and fall back
            // to the browser.
            if (wasOpen) {
                stopTimer()
                h.close()
            }
            return browser(id)
        }

        // On a switch the earlier debt is kept, so audio paused for the first page is still
        // resumed later.
        if (!wasOpen) owed = false
        // While switching, the outgoing page's close event is expected and ignored.
        swapping = wasOpen
        // Pause the shared player so it does not play alongside the page.
        if (audio.isPlaying) { audio.pause(); owed = true }
        ready = false
        // The previous page's timer is cancelled so it cannot fail the new page.
        stopTimer()
        // Code -1 is not 100, 101 or 150, so a timeout is reported as FAILED.
        cancelTimer = clock.after(LOAD_TIMEOUT_MS) { fail(-1) }
        set(VideoState.Open(id, VideoPhase.LOADING))
        return WatchResult.IN_APP
    }

    fun watchOnYoutube(id: String): WatchResult = browser(id)

    private fun browser(id: String): WatchResult {
        val url = youtubeWatchUrl(id) ?: return WatchResult.INVALID
        if (!handOff(url)) return WatchResult.OPEN_FAILED
        // Only pause once the handoff succeeded, so a failed open leaves the audio alone.
        if (audio.isPlaying) audio.pause()
        // After a handoff this session never resumes the audio.
        owed = false
        set(VideoState.HandedOff(id))
        return WatchResult.HANDED_OFF
    }

    /** Resumes the shared audio if this session paused it, at most once. */
    private fun resumeIfOwed() {
        // If the audio is already playing, no resume is issued, but the debt is still cleared.
        if (owed && !audio.isPlaying) audio.resume()
        owed = false
    }

    internal fun onMessage(raw: String) {
        // Events that arrive after the session left Open, such as after fail or close, are
        // dropped.
        val open = (state as? VideoState.Open) ?: return
        val event = parseVideoEvent(raw) ?: return
        when (event) {
            VideoEvent.Ready -> {
                ready = true
                swapping = false
                stopTimer()
                volume?.let { v ->
                    if (host?.controls == true) host.control(VideoControl.Volume(v))
                }
            }
            VideoEvent.Playing -> {
                if (audio.isPlaying) { audio.pause(); owed = true }
                set(open.copy(phase = VideoPhase.PLAYING))
            }
            VideoEvent.Paused -> set(open.copy(phase = VideoPhase.PAUSED))
            VideoEvent.Buffering -> set(open.copy(phase = VideoPhase.BUFFERING))
            VideoEvent.Ended -> set(open.copy(phase = VideoPhase.ENDED))
            VideoEvent.AutoplayBlocked -> {
                log("video session autoplay blocked")
                set(open.copy(phase = VideoPhase.PLAY_PROMPT))
            }
            VideoEvent.Closed -> {
                if (swapping) {
                    // The outgoing page finishing its teardown during a switch, not a dismissal.
                    log("video session swap: old page closed")
                    return
                }
                // A dismissal cancels any pending load verdict before restoring the audio.
                stopTimer()
                host?.close()
                set(VideoState.Idle)
                resumeIfOwed()
            }
            is VideoEvent.Error -> fail(event.code)
        }
    }

    private fun fail(code: Int) {
        // A timer firing after the video closed finds no Open state and does nothing.
        val open = (state as? VideoState.Open) ?: return
        log("video session error code=$code")
        stopTimer()
        val kind = when (code) {
            100 -> FailKind.GONE
            101, 150 -> {
                // Remember the embed-blocked id; keep the set bounded, dropping the oldest first.
                blocked.remove(open.id)
                // Removing and re-adding moves the id to the end, so first() is always the oldest
                // entry.
                blocked.add(open.id)
                // With 129 entries, one is dropped.
                while (blocked.size > BLOCKED_MAX) blocked.remove(blocked.first())
                FailKind.EMBED_BLOCKED
            }
            else -> FailKind.FAILED
        }
        set(VideoState.Failed(open.id, kind))
        // State is already Failed here, so onClosed ignores any close reported after this.
        host?.close()
        resumeIfOwed()
    }

    /** Handles the host closing the surface; `reason` is checked against `ready`. */
    internal fun onClosed(reason: CloseReason) {
        val open = (state as? VideoState.Open) ?: return
        stopTimer()
        when (reason) {
            CloseReason.USER -> {
                set(VideoState.Idle)
                resumeIfOwed()
            }
            // The app left the screen: nothing is resumed.
            CloseReason.BACKGROUND -> {
                owed = false
                set(VideoState.Idle)
            }
            CloseReason.HOST_FAILED -> if (ready) {
                // The page had loaded, so treat this as a dismissal.
                set(VideoState.Idle)
                resumeIfOwed()
            } else {
                // The page never loaded: fall back to the browser, otherwise restore the audio.
                if (browser(open.id) == WatchResult.HANDED_OFF) owed = false
                else { set(VideoState.Idle); resumeIfOwed() }
            }
        }
    }

    /** Shared audio started playing while a video was open and not ended: close the video. */
    fun onAudioChanged(playing: Boolean) {
        val open = (state as? VideoState.Open) ?: return
        // An ended video does not compete with the audio, so it stays open.
        if (!playing || open.phase == VideoPhase.ENDED) return
        stopTimer()
        host?.close()
        owed = false  // the audio is already playing again
        set(VideoState.Idle)
    }

    fun dismiss() {
        // An Open state is left alone here, and close() handles it.
        if (state is VideoState.Failed || state is VideoState.HandedOff) set(VideoState.Idle)
    }

    fun close() {
        if (state !is VideoState.Open) return
        stopTimer()
        host?.close()
        set(VideoState.Idle)
        resumeIfOwed()
    }
    private companion object {
        /** How long a page may take to report ready before the load is treated as failed. */
        const val LOAD_TIMEOUT_MS = 20_000L
        /** Most embed-blocked ids remembered. */
        const val BLOCKED_MAX = 128
    }
}
