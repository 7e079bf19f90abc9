/*
 * Connects the player's callbacks to storage and recovery, with every timer and recorder bound to
 * the [main] executor. Callbacks fan out to the recorders, which write back through this class as
 * [PositionSink] and [ListenSink]; those writes persist under the current account. [core] must be
 * assigned before any callback fires, because the handlers and the recorders' suppliers read it
 * when they run. [items] and [tail] together decide which part of the playlist is saved as the
 * queue.
 */
package com.talsatix.shared.player

import com.talsatix.shared.library.countedSessionSeconds
import com.talsatix.shared.library.sessionCountsPlay
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.endAtMs
import com.talsatix.shared.show.introStartMs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.show.showSoundOf
import com.talsatix.shared.show.speedFor
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.store.asPlaybackStore
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The project's own [PlayerHooks] over the [store], run on the player's [main] thread: position
 * edges and ticks go through [PositionRecorder], listening time through [ListenMeter], plays through
 * [PlayRecorder]; the resume point is read from the stored position; the queue and the last-played
 * item (`playback.last`) are written on each change; on-demand failures go to [OnDemandRecovery],
 * live ones to [LiveRecovery] over [recover]. A show's own prefs apply to its episodes: the intro
 * skip to the start, the end skip while playing, its speed and sound aids; the global speed is kept as
 * `playback.speed`. When the queue runs out,
 * [autoNext] (auto up next) picks what plays next. It is also the [PositionSink] and [ListenSink].
 */
class StorePlayerHooks(
    private val store: LocalStore,
    private val account: () -> AccountId,
    private val engine: AudioEngine,
    private val main: ScheduledExecutorService,
    net: Executor,
    transport: SyncTransport,
    private val clock: () -> Long,
    recover: (PlayableItem, StreamFailure, Int) -> PlayableItem? = { _, _, _ -> null },
    private val logLine: (String) -> Unit = {},
    private val autoNext: () -> PlayableItem? = { null },
    private val onPlaying: (Boolean) -> Unit = {},
) : PlayerHooks, PositionSink, ListenSink {
    /** The player these hooks serve; set once it is created. */
    lateinit var core: PlayerCore

    /** The player's playlist as last handed over. */
    @Volatile
    var items: List<PlayableItem> = emptyList()
        // Written only by [playlistChanged]; it is volatile so that reads from other threads see
        // the latest list.
        private set

    val listenClock: ListenClock = ListenClock()
    /** The playlist's auto tail and book context, left out of the saved queue. */
    val tail: LibraryTail = LibraryTail()
    // Settings, positions and the queue go through this view, while plays and listens are written
    // to [store] directly.
    private val playback = store.asPlaybackStore()

    /** The scheduler shape the recorders take: the returned Runnable cancels. */
    private val later: (Long, Runnable) -> Runnable = { ms, r ->
        main.schedule(r, ms, TimeUnit.MILLISECONDS).let { f -> Runnable { f.cancel(false) } }
    }
    // The reading supplier returns null while nothing is loaded; [core] is read only when the
    // supplier runs, so this recorder can be built before [core] is assigned.
    private val positions = PositionRecorder(later, main, this, {
        core.current()?.let { Reading(it, engine.positionMs(), core.snapshot().durationMs) }
    }, logLine)
    private val listens = ListenMeter(main, this, clock, later)
    // The seconds each open listen has tallied so far (beats run on [main]).
    private val tallied = HashMap<String, Long>()
    // A play gets its listen id from [store], opens the meter's session through
    // [ListenMeter.begin], and is written as a play under the current account.
    private val plays = PlayRecorder(main, store::newListenId, listens::begin, { item, at, id ->
        store.recordPlay(account(), item, at, id)
    }, clock)
    private val onDemand = OnDemandRecovery(transport, { false }, net, main, clock, logLine)
    // Live recovery looks for a replacement on [net], applies it on [main], and starts the
    // replacement source at position 0.
    private val live = LiveRecovery(recover, { net.execute(it) }, { main.execute(it) }, { core.current() },
        { core.snapshot().playWhenReady }, { core.replaceSource(it, 0L) })

    /** The prefs of the show [item] is an episode of; null for anything else. */
    private fun showPrefsOf(item: PlayableItem): ShowPrefs? = item.ref?.parentId?.takeIf { item.kind == PlayableKind.PODCAST_EPISODE }
        ?.let { decodeShowPrefs(playback.setting(account(), showPrefsKey(it))) }

    /** The sound aids for [item]: the stored settings, each overridden where its show sets its own. */
    fun soundOf(item: PlayableItem?): SoundPrefs = effectiveSound(
        SoundPrefs(flag(SOUND_TRIM_SETTING), flag(SOUND_BOOST_SETTING), flag(SOUND_EVEN_SETTING), flag(SOUND_CLEAR_SETTING), flag(SOUND_MONO_SETTING)),
        showSoundOf(item?.let(::showPrefsOf)),
    )
    private fun flag(key: String) = parseSoundFlag(playback.setting(account(), key))

    // The stored position feeds [coldStartMs]. For a show's episode, the intro skip then adjusts
    // that start, with a missing start treated as 0. Any other item resumes at the cold start as
    // is, which may be null.
    override fun resumeAt(item: PlayableItem, done: (Long?) -> Unit) {
        val start = coldStartMs(item, positionKeyOf(item)?.let { playback.positionOf(account(), it.kind, it.id) }, clock())
        done(showPrefsOf(item)?.let { introStartMs(it, start ?: 0L, item.durationMs) } ?: start)
    }

    // While playing, checks each second whether a show's end skip is reached, and then seeks to the end.
    private var endCheck: Future<*>? = null
    // Seeks to the duration once the show's end point is reached. It returns without acting when
    // nothing plays, the duration is unknown, or the show sets no end skip.
    private fun skipEnd() {
        val item = core.current() ?: return
        val duration = core.snapshot().durationMs ?: return
        val end = showPrefsOf(item)?.let { endAtMs(it, duration) } ?: return
        if (engine.positionMs() >= end) core.seek(duration)
    }

    override fun positionEdge(edge: PositionEdge, item: PlayableItem?, positionMs: Long, durationMs: Long?, naturalEnd: Boolean) {
        // The account is set before each edge so the recorder writes under the account that is
        // signed in now.
        positions.account = account()
        positions.edge(edge, item?.let { Reading(it, positionMs, durationMs) }, naturalEnd)
        if (edge == PositionEdge.STOP) listens.end() // a stopped station's listen is kept now, not at the next play
        if (edge == PositionEdge.PAUSE || edge == PositionEdge.STOP) plays.intent(false) // the next start records a new play
    }

    override fun isPlaying(on: Boolean) {
        positions.account = account()
        positions.onIsPlaying(on)
        plays.playing(on) // a play begins the listen session before the meter counts it
        listens.playing(on)
        listenClock.update(core.current()?.id, on, clock())
        // Cancelling first keeps at most one end check running; a new check first runs one second
        // after play begins.
        endCheck?.cancel(false)
        endCheck = if (on) main.scheduleWithFixedDelay(::skipEnd, 1, 1, TimeUnit.SECONDS) else null
    }

    override fun playlistChanged(items: List<PlayableItem>) {
        this.items = items
        // [tail] drops the auto tail and the book context, and any item [queueEntryOf] cannot turn
        // into an entry is left out.
        playback.setQueue(account(), tail.forSave(items).mapNotNull(::queueEntryOf))
    }

    override fun itemChanged(item: PlayableItem) {
        plays.current(item)
        // A chapter of the book's rest now plays: it leaves the rest, and the saved queue holds it.
        if (tail.isContext(item.id) && tail.promote(item.id)) playlistChanged(items)
        showSpeed(item)
        // Only on-demand items are watched by [OnDemandRecovery]; its restart passes a null start
        // to [PlayerCore.replaceSource].
        if (!item.kind.isLive) onDemand.onStart(item, core::isReady) { core.replaceSource(it, null) }
        // Stored under the device rather than the account, without notifying listeners; the
        // encoded value carries the account id along with the item.
        playback.putSetting(AccountId.DEVICE, LAST_PLAYED_KEY, encodeLastPlayed(item, account().value), notify = false)
    }

    /** Sets [item]'s show speed (the playing item's by default) from its show's stored prefs. */
    fun showSpeed(item: PlayableItem? = core.current()) {
        // Falls back to 1x when no global speed is stored. An item without show prefs leaves the
        // current show speed unchanged.
        item?.let(::showPrefsOf)?.let { core.setShowSpeed(speedFor(it, core.storedSpeed ?: 1f)) }
    }

    // The last item ended while playback is wanted (not a sleep-timer pause, not live).
    override fun itemEnded(item: PlayableItem) {
        // The ended item must still be current and play must still be wanted. The pick is marked
        // as auto tail, which keeps it out of the saved queue, then appended and started: with
        // three items, four are loaded and play starts at index 3.
        if (core.current()?.id == item.id && core.snapshot().playWhenReady) autoNext()?.let { tail.observe(listOf(it.id)); core.load(items + it, items.size) }
    }

    override fun onDemandFailed(item: PlayableItem, failure: StreamFailure, positionMs: Long, giveUp: () -> Unit) =
        onDemand.onError(item, failure, positionMs, giveUp, core::replaceSource)

    override fun liveFailed(item: PlayableItem, failure: StreamFailure, attempt: Int) = live.failed(failure, attempt)

    override fun speedChanged(speed: Float) { playback.putSetting(AccountId.DEVICE, SPEED_SETTING_KEY, formatSpeed(speed), notify = false) }

    override fun log(line: String) = logLine(line)

    // Writes under the account passed in, not the one [account] returns now.
    override fun write(account: AccountId, input: PositionInput, notify: Boolean): WriteResult =
        playback.recordPosition(account, input, notify)

    override fun beat(listenId: String, stationId: String, startedAtMs: Long, seconds: Long, ended: Boolean) {
        store.extendListen(account(), listenId, stationId, startedAtMs, seconds, notify = ended)
        // Each beat tallies its own window: the seconds since the listen's last beat.
        val before = (if (ended) tallied.remove(listenId) else tallied.put(listenId, seconds)) ?: 0L
        // Example: beats at 30 and 75 seconds tally 30, then 45; an ending beat at 90 removes the
        // entry and tallies 15. [sessionCountsPlay] sees the previous and the new totals, and
        // listeners are notified only on the ending beat.
        store.tallyListen(account(), stationId, countedSessionSeconds(seconds - before), sessionCountsPlay(before, seconds), notify = ended)
    }

    override fun playing(on: Boolean) = logLine("session playing=$on").also { onPlaying(on) }
}
