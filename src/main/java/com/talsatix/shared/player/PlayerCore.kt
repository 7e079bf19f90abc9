package com.talsatix.shared.player

import com.talsatix.shared.player.titles.verdictName
import kotlin.random.Random

/**
 * Holds the playlist and plays only its current item through [AudioEngine].
 * Live failures retry with backoff; on-demand failures retry within a short
 * budget, then hand over to the host before giving up. Fed by engine events,
 * emits snapshots and [PlayerHooks] outcomes.
 */
class PlayerCore(
    private val engine: AudioEngine,
    private val clock: () -> Long,
    random: Random,
    private val schedule: (Long, () -> Unit) -> () -> Unit,
    private val texts: PlayerTexts,
    private val hooks: PlayerHooks,
    songArt: (((String?) -> Unit) -> SongArtFetcher)? = null,
) {
    private var songCover: String? = null
    /**
     * Reports only actual cover changes, so repeats of the same cover fire no hook.
     */
    private val art = songArt?.invoke { c -> if (c != songCover) { songCover = c; hooks.songArtChanged() } }

    private fun dropSong() { streamTitle = null; streamJudgement = null; songCover = null; art?.clear() }
    private val retry =
        LiveRetryPolicy(clock, random)
    // On-demand failures get retries capped at 60 s of elapsed time.
    private val finiteRetry =
        LiveRetryPolicy(clock, random, FINITE_GIVE_UP_AFTER_MS)
    private val pauseRewind =
        PauseRewind()

    private var items: List<PlayableItem> = emptyList()
    private var index = -1
    /**
     * Every open, deferral, resume request and stop takes the next session number; onEngine drops
     * events tagged with any other number, so late events from an abandoned session never change
     * state.
     */
    private var sessions: Long = 0L
    private var session = 0L

    /**
     * Bumped for each new item and each reopen from play(); resume answers and host give-up
     * callbacks captured under an older token are ignored.
     */
    private var openToken = 0

    // Whether the user wants to be playing this item; opens are deferred while false.
    private var wanted = false
    /**
     * When true, an on-demand item that ends naturally stops instead of advancing.
     */
    var pauseAtEnd = false
    private var phase = SnapState.IDLE
    private var error = false
    private var durationMs: Long? = null
    private var streamTitle: String? = null

    // Last judged live title, kept only when it shows something.
    var streamJudgement: StreamTitleJudgement? = null
        private set
    private var unplayable: String? = null
    var status = LiveStatus.NORMAL
        private set
    private var heldAt: Long? = null
    private var needsOpen = false
    /**
     * True while the host has not yet answered resumeAt.
     */
    private var awaitingResume = false
    private var cancelRetry: (() -> Unit)? = null
    /**
     * Last value sent to isPlaying, so the hook fires only on changes.
     */
    private var lastPlaying = false

    /** The item played before the current one, when it differed. */
    var previousItem: PlayableItem? = null
        private set

    // Current playback speed; 1.0 when the engine can't change speed.
    private var speed = 1.0f

    /** Stored on-demand speed preference. Applied to each new item, and to the
     * current on-demand item right away. */
    var storedSpeed: Float? = null
        set(v) {
            field = v
            val item = current() ?: return
            if (!item.kind.isLive && engine.speedCapable) {
                applySpeed(speedFor(item.kind, v))
                publish()
            }
        }

    fun current(): PlayableItem? = items.getOrNull(index)

    fun isReady(): Boolean = phase == SnapState.READY

    // Swaps in a re-resolved source for the current item. Guarded by id so a
    // stale resolve never touches another item.
    fun replaceSource(fresh: PlayableItem, positionMs: Long?) {
        if (current()?.id != fresh.id) {
            hooks.log("source replace dropped")
            return
        }
        // Copies the list, so a list already handed to playlistChanged is not altered.
        items = items.toMutableList().also { it[index] = fresh }
        hooks.playlistChanged(items)
        if (positionMs != null) {
            // Cancel any pending reconnect and start at the given position:
            // straight away if playing, else on play().
            cancelRetry?.let { it(); cancelRetry = null }
            error = false
            unplayable = null
            status = LiveStatus.NORMAL
            if (!wanted) needsOpen = true else open(fresh, positionMs, false)
        } else if (!isReady() && !awaitingResume) {
            cancelRetry?.let { it(); cancelRetry = null }
            open(fresh, openStartMs)
        }
        publish()
    }

    fun load(newItems: List<PlayableItem>, newIndex: Int, startMs: Long? = null) {
        // Empty lists or out-of-range indices are ignored with no state change.
        if (newItems.isEmpty() || newIndex !in newItems.indices) return
        val left = current()
        left?.let {
            // Cancel a pending reconnect first so it cannot reopen the outgoing item; the
            // TRANSITION edge reads the engine position before the playlist is swapped.
            cancelPending()
            edgeOf(PositionEdge.TRANSITION, it)
        }
        items = newItems
        index = newIndex
        hooks.playlistChanged(items)
        wanted = true
        beginItem(left, startMs)
    }

    // Sets the playlist WITHOUT starting playback: wanted stays false so nothing
    // is opened; the first play() opens the current item.
    fun cue(newItems: List<PlayableItem>, newIndex: Int) {
        if (newItems.isEmpty() || newIndex !in newItems.indices) return
        items = newItems
        index = newIndex
        hooks.playlistChanged(items)
        wanted = false
        deferOpen()
        publish()
    }

    // Replace the queue WITHOUT a position edge when the current item stays the
    // same. Anything else falls back to a full load.
    fun edit(newItems: List<PlayableItem>, newIndex: Int) {
        val now = current()
        // The current item must stay at the new index by id; its position in the list may change.
        val keep = now != null && newItems.getOrNull(newIndex)?.id == now.id
        if (!keep) return load(newItems, newIndex)
        items = newItems
        index = newIndex
        hooks.playlistChanged(items)
    }

    fun play() {
        val item = current() ?: return
        wanted = true
        if (error || needsOpen || phase == SnapState.ENDED) {
            // Read before open() or resume() overwrite the phase: an ended on-demand item restarts
            // from 0, not from the remembered offset.
            val wasEnded = phase == SnapState.ENDED
            cancelPending()
            error = false
            unplayable = null
            status = LiveStatus.NORMAL
            heldAt = null
            pauseRewind.changed() // a deliberate reopen never rewinds
            if (item.kind.isLive) {
                dropSong()
                open(item, 0L)
            } else {
                openToken++
                val token = openToken
                if (wasEnded) {
                    open(item, 0L)
                } else {
                    resume(item, token)
                }
            }
            publish()
            return
        }
        if (item.kind.isLive) {
            val held = heldAt
            heldAt = null
            // Only a hold long enough per shouldRejoinLive reopens at the live edge; a short one
            // resumes the buffered stream.
            if (held != null && shouldRejoinLive(item.kind, clock() - held)) {
                hooks.log("live rejoin heldMs=${clock() - held}")
                dropSong()
                open(item, handover = true)
            } else {
                engine.resume()
            }
        } else {
            val now = clock()
            // Earn the rewind before resume() forgets the pause.
            val pausedFor = pauseRewind.pausedFor(now)
            val rewind = pauseRewind.resumed(now)
            engine.resume()
            // Worked example: position 90 000 ms with a 5 000 ms rewind seeks to 85 000 ms; at 3
            // 000 ms it is clamped to 0.
            if (rewind > 0L && pausedFor != null) {
                val target = (engine.positionMs() - rewind).coerceAtLeast(0L)
                engine.seek(session, target)
                hooks.log("rewind source=PAUSE pausedS=${pausedFor / 1000} rewindMs=$rewind")
            }
        }
        publish()
    }

    fun pause() {
        val item = current() ?: return
        if (!wanted) return // wanted is pause's dedupe
        wanted = false
        // With a reconnect pending the engine has nothing open to pause, so the phase drops to
        // IDLE instead; cancelPending already set needsOpen, so play() reopens.
        val didCancel = cancelPending()
        if (item.kind.isLive) {
            // Keeps the earliest hold time, so the rejoin check measures the whole hold.
            if (heldAt == null) heldAt = clock()
        } else {
            pauseRewind.paused(clock())
        }
        if (didCancel) {
            phase = SnapState.IDLE
        } else {
            engine.pause()
        }
        edgeOf(PositionEdge.PAUSE, item)
        publish()
    }

    // Pre-buffers a likely next item; never the current one.
    fun warm(item: PlayableItem): Boolean =
        if (item.id == current()?.id) false else engine.warm(item.source, item.kind.isLive)

    fun releaseWarm() {
        engine.releaseWarm()
    }

    fun snapshot(): PlayerSnapshot {
        val now = current()
        return PlayerSnapshot(
            items.mapIndexed { i, item ->
                if (i == index && now != null) {
                    // Live: station or song lines from the last stream title and
                    // status; on demand: the unplayable reason replaces the subtitle.
                    if (item.kind.isLive) {
                        val identity = nowPlayingLines(
                            item.title, item.subtitle, streamTitle,
                            status, texts.reconnecting, texts.unreachable,
                        )
                        SnapItem(item.id, identity.title, identity.subtitle, item.artwork, item)
                    } else {
                        SnapItem(item.id, item.title, unplayable ?: item.subtitle, item.artwork)
                    }
                } else {
                    SnapItem(item.id, item.title, item.subtitle, item.artwork)
                }
            },
            index,
            phase,
            wanted,
            // Real audible output: not ready/retrying/failed -> NOT playing.
            // `wanted` alone stays the true intent.
            playingNow(),
            error,
            durationMs ?: now?.takeIf { !it.kind.isLive }?.durationMs,
            speed,
            engine.speedCapable,
            songCover,
        )
    }

    // Audible output means the head is READY (not buffering/failed/ended); derived so it
    // tracks real engine status without racy bookkeeping. Surfaced via the snapshot.
    private fun playingNow(): Boolean = wanted && phase == SnapState.READY && !error

    fun stop() {
        val item = current() ?: return
        cancelPending()
        edgeOf(PositionEdge.STOP, item)
        engine.stop()
        dropSong()
        // Events still arriving from the stopped session are ignored after this.
        session = ++sessions
        wanted = false
        phase = SnapState.IDLE
        error = false
        status = LiveStatus.NORMAL
        needsOpen = true
        heldAt = null
        publish()
    }

    fun seek(ms: Long) {
        val item = current() ?: return
        // Live items and phases with no open media ignore seeks.
        if (item.kind.isLive || phase == SnapState.IDLE || phase == SnapState.ENDED) return
        pauseRewind.seeked() // a deliberate seek never rewinds
        engine.seek(session, ms)
        edge(PositionEdge.SEEK, item, ms)
    }

    /** Engine events for the current session; others are ignored. */
    fun onEngine(e: EngineEvent) {
        if (e.session != session) return
        val item = current() ?: return
        when (e) {
            is EngineEvent.Opened -> durationMs = e.durationMs?.takeIf { it > 0L }
            is EngineEvent.Playing -> {
                phase = SnapState.READY
                error = false
                // A successful start resets both retry budgets, live and on demand.
                retry.onPlaying()
                finiteRetry.onPlaying()
                status = LiveStatus.NORMAL
                hooks.log("now playing status=$status titled=${streamTitle != null}")
            }
            is EngineEvent.Buffering -> phase = SnapState.BUFFERING
            is EngineEvent.Title -> {
                if (item.kind.isLive) {
                    // The joined artist/title pair is preferred; the raw tag is the fallback.
                    val raw = joinStreamTitle(e.artist, e.title) ?: e.raw
                    val judgement = judgeStreamTitle(raw, item.title, hooks.titleRulesOn())
                    streamTitle = judgement.shown
                    // A title that judges to nothing shown clears the previous judgement.
                    streamJudgement = if (judgement.shown != null) judgement else null
                    // A full artist/title pair starts the song art lookup; anything
                    // else drops the previous song's cover.
                    art?.let { fetcher ->
                        if (judgement.shown != null && judgement.artist != null && judgement.title != null) {
                            // Passes the id after its first ':'; with no ':' substringAfter
                            // returns the whole id.
                            fetcher.watch(item.id.substringAfter(':'), judgement.shown, judgement.artist, judgement.title, false)
                        } else {
                            fetcher.clear()
                        }
                    }
                    // Verdict-only — never the raw tag text.
                    hooks.log("now playing status=$status titled=${streamTitle != null} verdict=${verdictName(judgement.verdict)}")
                }
            }
            is EngineEvent.Seeked -> hooks.log("seeked positionMs=${e.positionMs}")
            is EngineEvent.Failed -> failed(item, classifyStreamError(e.facts))
            is EngineEvent.Ended -> {
                when {
                    // A live end without a declared end of list is a network failure.
                    item.kind.isLive && !e.declared -> failed(item, StreamFailure.NETWORK)
                    else -> {
                        if (item.kind.isLive) hooks.log("live ended source=ENDLIST")
                        ended(item)
                    }
                }
            }
        }
        publish()
    }

    /** Per-show speed override for on-demand items; null falls back to the
     * stored speed. Never changes the stored preference. */
    fun setShowSpeed(v: Float?) {
        val item = current() ?: return
        if (item.kind.isLive || !engine.speedCapable) return
        // Null reverts to the stored preference without changing it.
        applySpeed(speedFor(item.kind, v ?: storedSpeed))
        publish()
    }

    /** Sets and stores a new speed when the item kind accepts it. */
    fun setSpeed(v: Float) {
        val item = current() ?: return
        if (engine.speedCapable && acceptsSpeed(item.kind, v)) {
            val new = speedFor(item.kind, v)
            // An unchanged speed does nothing and fires no hook.
            if (new != speed) {
                applySpeed(new)
                // The storedSpeed setter reapplies the speed to an on-demand item; the value is
                // the same.
                storedSpeed = new
                hooks.speedChanged(new)
                publish()
            }
        }
    }

    private fun applySpeed(value: Float) {
        speed = value
        engine.setSpeed(value)
    }

    // Start the current item: reset per-item state, apply speed, then defer
    // (not wanted), open live from the start, open at startMs, or ask for the
    // remembered resume position.
    private fun beginItem(left: PlayableItem?, startMs: Long?) {
        val item = current() ?: return
        // previousItem changes only when a different item takes over; reloading the same id keeps
        // it.
        if (left != null && left.id != item.id) previousItem = left
        // A still-pending reconnect belongs to the previous item.
        cancelPending()
        dropSong()
        unplayable = null
        error = false
        durationMs = null
        status = LiveStatus.NORMAL
        heldAt = null
        needsOpen = false
        pauseRewind.changed() // fresh-run precondition for every new item
        // Engines that cannot change speed report 1.0 regardless of the stored preference.
        if (engine.speedCapable) applySpeed(speedFor(item.kind, storedSpeed))
        else speed = 1f
        hooks.itemChanged(item)
        openToken++
        val token = openToken
        when {
            !wanted -> deferOpen()
            item.kind.isLive -> open(item, handover = false)
            // An explicit start offset wins; otherwise resume the remembered one.
            startMs != null -> open(item, startMs)
            else -> resume(item, token)
        }
        publish()
    }

    // Asks the host for the remembered offset and opens there; answers for an
    // older open or another item are ignored.
    private fun resume(item: PlayableItem, token: Int) {
        // A fresh session while the host answers, so events from the previous item's session are
        // ignored.
        session = ++sessions
        phase = SnapState.BUFFERING
        awaitingResume = true
        hooks.resumeAt(item) { remembered ->
            if (token != openToken || current()?.id != item.id) return@resumeAt
            awaitingResume = false
            // Uses current() rather than the captured item, so a source swapped in by
            // replaceSource while the host was answering is the one that opens.
            open(current()!!, remembered ?: 0L)
            publish()
        }
    }

    // Opens a fresh engine session, or defers while playback isn't wanted.
    private fun open(item: PlayableItem, startMs: Long = 0L, handover: Boolean = false) {
        if (!wanted) return deferOpen()
        session = ++sessions
        phase = SnapState.BUFFERING
        needsOpen = false
        awaitingResume = false // explicit start wins over a pending resume
        openStartMs = startMs
        engine.open(session, item.source, item.kind.isLive, startMs, handover)
    }

    private fun deferOpen() {
        session = ++sessions
        // Stops the engine so nothing from an earlier session keeps playing while deferred.
        engine.stop()
        phase = SnapState.IDLE
        needsOpen = true
        awaitingResume = false
        hooks.log("open deferred paused=true")
    }

    // The offset the current engine session was opened at; replaceSource
    // reopens there.
    private var openStartMs = 0L

    // Tears down a pending reconnect; true iff one existed.
    private fun cancelPending(): Boolean {
        val cancel = cancelRetry ?: return false
        cancelRetry = null
        cancel()
        if (status != LiveStatus.NORMAL) status = LiveStatus.NORMAL
        // Whatever was pending, the next play() must open rather than resume the engine.
        needsOpen = true
        return true
    }

    private fun failed(item: PlayableItem, failure: StreamFailure) {
        val live = item.kind.isLive
        // Live reopens from the live edge; on demand reopens where it failed.
        val positionMs = if (live) 0L else engine.positionMs()
        val policy = if (live) retry else finiteRetry
        // A null delay means this policy will not retry again.
        val decision = policy.onFailure(failure, wanted)
        if (live && wanted) {
            hooks.liveFailed(item, failure, decision.attempt)
        }
        status = decision.status
        val wait = decision.delayMs
        if (wait != null) {
            phase = SnapState.BUFFERING
            hooks.log("reconnect attempt=${decision.attempt} failure=${failure.name} delayMs=$wait")
            // The reopen is dropped if another item became current meanwhile; cancelRetry is
            // cleared first so a later cancelPending does not run a spent cancel.
            cancelRetry = schedule(wait) {
                cancelRetry = null
                val again = current()
                if (again?.id == item.id) {
                    // A live retry reopens with handover.
                    open(item, positionMs, handover = live)
                    publish()
                }
            }
            return
        }
        phase = SnapState.IDLE
        needsOpen = true
        if (!wanted) return // the budget lapsed while paused: nothing to claim
        val giveUp: () -> Unit = {
            phase = SnapState.IDLE
            needsOpen = true
            hooks.log(
                "reconnect gave up failure=${failure.name} attempts=${decision.attempt} elapsedMs=${decision.elapsedMs}",
            )
            error = true
            status = LiveStatus.UNREACHABLE
            // On-demand items show the unplayable text as their subtitle; live
            // items keep theirs.
            if (!live) unplayable = if (item.kind == PlayableKind.AUDIOBOOK_CHAPTER) {
                texts.chapterUnplayable
            } else {
                texts.episodeUnplayable
            }
        }
        if (live) {
            giveUp()
            return
        }
        // On demand: the host gets a last chance to recover; if it calls back
        // for the same open and item, give up.
        phase = SnapState.BUFFERING
        status = LiveStatus.NORMAL
        val token = openToken
        hooks.onDemandFailed(item, failure, positionMs) {
            if (token == openToken) {
                val again = current()
                if (again?.id == item.id) {
                    giveUp()
                    publish()
                }
            }
        }
    }

    private fun ended(item: PlayableItem) {
        // Natural end: stay ended, advance to the next item, or finish the queue.
        val endMs = durationMs ?: engine.positionMs()
        if (item.kind.isLive) {
            // A declared live end stays ended until the user plays again.
            phase = SnapState.ENDED
            wanted = false
            hooks.log("ended live stays=true")
        } else if (pauseAtEnd) {
            edge(PositionEdge.ENDED, item, endMs)
            phase = SnapState.ENDED
            wanted = false
            hooks.log("ended pauseAtEnd=true")
        } else if (index < items.lastIndex) {
            edge(PositionEdge.TRANSITION, item, endMs, naturalEnd = true)
            index += 1
            // wanted is still true, so the next item opens straight away.
            beginItem(item, null)
        } else {
            // wanted stays true here; phase ENDED makes the next play() reopen from 0.
            edge(PositionEdge.ENDED, item, endMs)
            phase = SnapState.ENDED
        }
        // For a mid-queue end this fires after the next item has already begun.
        hooks.itemEnded(item)
    }

    /**
     * Live items have no position; they report 0.
     */
    private fun edgeOf(e: PositionEdge, item: PlayableItem) =
        edge(e, item, if (item.kind.isLive) 0L else engine.positionMs())

    // Position edges carry the item only when it is on demand and has a ref.
    private fun edge(e: PositionEdge, item: PlayableItem, positionMs: Long, naturalEnd: Boolean = false) =
        hooks.positionEdge(e, item.takeIf { !it.kind.isLive && it.ref != null }, positionMs, durationMs, naturalEnd)

    private fun publish() {
        val playing = playingNow()
        if (playing != lastPlaying) {
            lastPlaying = playing
            hooks.isPlaying(playing)
        }
    }
}
