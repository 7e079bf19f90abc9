/*
 * Gives the shell a blocking playback port. Every call goes through `on`, which runs the block on
 * the player thread and tells onPlayer of any change. Queue gestures go to UpNextModel, whose
 * UpNextEffect `apply` turns into core loads or edits or stored-queue writes. A ContinueSlot holds
 * a restored item shown paused while nothing is loaded, and while it is set, gestures edit it and
 * the stored queue instead of the core. Book context ids live in LibraryTail and are saved under
 * QUEUE_CONTEXT_KEY so withContext can rebuild them after a restart.
 */
package com.talsatix.shared.player

import com.talsatix.shared.library.decodeSeen
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.enqueueMany
import com.talsatix.shared.library.mergeSeen
import com.talsatix.shared.library.newForQueue
import com.talsatix.shared.library.queueNewSeenKey
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PlaybackStore
import com.talsatix.shared.store.PositionKey
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * The project's own [PlaybackPort] over [PlayerCore]. Every call runs on the player's [main]
 * thread and waits for it; queue gestures are decided by [UpNextModel] and applied to the core,
 * with the stored queue (read from the [store]) for when nothing plays; skip lengths are the
 * stored settings.
 */
class CorePlaybackPort(
    private val core: PlayerCore,
    private val engine: AudioEngine,
    private val hooks: StorePlayerHooks,
    private val store: PlaybackStore,
    private val account: () -> AccountId,
    private val main: ExecutorService,
    override val autoUpNext: AutoUpNextActions? = null,
) : PlaybackPort {
    /**
     * Decides gestures only; its log goes to the hooks, and it is told of stored-queue writes
     * through committed.
     */
    private val upNext = UpNextModel(hooks::log)
    /**
     * Unset until the first task on `main` runs; until then every call submits and waits.
     */
    @Volatile private var mainThread: Thread? = null
    // The last item restored, shown paused until the first play.
    private val slot = ContinueSlot(hooks::log)
    // What of the playlist is the auto tail or a played book's rest, neither saved as the user's.
    private val tail: LibraryTail get() = hooks.tail

    /**
     * The thread-recording task is queued before accountChanged's task, so on a single-thread
     * executor the restore runs with mainThread already set.
     */
    init { main.execute { mainThread = Thread.currentThread() }; accountChanged() }

    /**
     * A call already on the player thread runs inline, since submitting and waiting there would
     * wait on its own queue. Only submitted calls end with told(), which the outer call covers.
     * get() rethrows a failure wrapped in ExecutionException.
     */
    private fun <T> on(block: () -> T): T =
        if (Thread.currentThread() == mainThread) block() else main.submit(Callable { block().also { told() } }).get()

    /** The continue preview, while nothing is loaded. */
    private val preview: Restored? get() = slot.restored?.takeIf { core.current() == null }
    /**
     * A null start, meaning the slot had nothing to take, does nothing.
     */
    private fun start(s: RestoreStart?) { s?.let { core.load(it.items, it.index, it.startMs) } }
    /**
     * The stored queue is rewritten only when the slot returns a new list; items with no queue
     * entry are left out.
     */
    private fun editPreview(e: RestoredEdit) { slot.edit(e)?.let { store.setQueue(account(), it.mapNotNull(::queueEntryOf)) } }

    @Volatile override var onPlayer: ((PlayableItem, Boolean) -> Unit)? = null
    /**
     * Read and written only on the player thread.
     */
    private var lastTold: Pair<String, Boolean>? = null
    /** Tells [onPlayer] the current item and play intent when either changed; run on [main] after each command and engine event. */
    internal fun told() {
        // With nothing loaded, nothing is told and lastTold is kept.
        val item = core.current() ?: return
        val state = item.id to core.snapshot().playWhenReady
        // Pausing the same item changes (id, true) to (id, false), so onPlayer is called once;
        // repeated calls with no change stay silent.
        if (state != lastTold) { lastTold = state; onPlayer?.invoke(item, state.second) }
    }

    private val index: Int get() = core.snapshot().index
    private val view: UpNextView get() = upNext.view(hooks.items, index)
    private fun stored(): List<PlayableItem> = store.queue(account()).mapNotNull { decodePlayable(it.descriptor) }

    /**
     * done receives OK after Play, EditPlaylist or WriteStored, and Result's own value for Result;
     * NeedStored, Stale and None never call it.
     */
    private fun apply(e: UpNextEffect, done: (EnqueueResult) -> Unit = {}) {
        when (e) {
            is UpNextEffect.Play -> core.load(e.items, e.start)
            is UpNextEffect.EditPlaylist -> core.edit(e.items, e.index)
            is UpNextEffect.WriteStored -> {
                store.setQueue(account(), e.list.mapNotNull(::queueEntryOf))
                upNext.committed(e.list)
                e.loadAt?.let { core.cue(e.list, it) }
                done(EnqueueResult.OK)
            }
            is UpNextEffect.Result -> done(e.result)
            is UpNextEffect.NeedStored, is UpNextEffect.Stale, UpNextEffect.None -> Unit
        }
        // Play and EditPlaylist report OK only after the core has changed.
        if (e is UpNextEffect.Play || e is UpNextEffect.EditPlaylist) done(EnqueueResult.OK)
    }

    override val playingId: String? get() = on { core.current()?.id }
    override val now: NowState? get() = on { preview?.nowState() ?: nowStateOf(core.snapshot()) }
    override val previousItem: PlayableItem? get() = on { core.previousItem }
    override val queue: List<QueueRow> get() = on { preview?.rows() ?: view.rows }
    override val continuePill: Boolean get() = on { preview != null }
    override val queueSource: QueueTarget get() = on { view.source }
    override val queueCurrent: Int get() = on { view.current }
    override val queueCount: Int get() = on { view.count }
    override val listenClock: ListenClock get() = hooks.listenClock
    /**
     * Live items, and the case of nothing loaded, report 0 because the comparison with false fails
     * for them.
     */
    override fun positionMs(): Long = on { if (core.current()?.kind?.isLive == false) engine.positionMs() else 0L }
    override fun nowItem(): PlayableItem? = on { core.current() }
    override fun goTo(): List<GoToTarget> = on { goToTargets(core.current()) }

    override fun play(items: List<PlayableItem>, start: Int) = on {
        slot.clear(ClearReason.COMMAND)
        // The slot is cleared first, so a preview never outlives an explicit play; anything that
        // is not a book chapter loads as given.
        val book = isBookContextPlay(items, start) ?: return@on core.load(items, start)
        // A book's chapter: the book's rest, then the user's surviving queue; the rest is kept as the book's context.
        val op = playInContextOp(hooks.items, index, tail, items, start)
        tail.markContext(book, op.contextIds)
        // Only items still marked as context are saved, and notify=false keeps this write from
        // firing the store listener.
        store.putSetting(account(), QUEUE_CONTEXT_KEY, encodeContextSetting(book, op.items.filter { tail.isContext(it.id) }), notify = false)
        core.load(op.items, op.index)
    }
    override fun playNow(item: PlayableItem) = on {
        slot.clear(ClearReason.COMMAND)
        apply(upNext.playNow(item, hooks.items, index, positionMs(), core.snapshot().durationMs, stored(), contextIds()))
    }
    override fun toggle() = on {
        // While a preview shows, the first toggle starts the restored item instead of toggling the
        // core.
        if (preview != null) start(slot.take()) else if (core.snapshot().playWhenReady) core.pause() else core.play()
    }
    override fun stop() = on { core.stop() }
    override fun skip(dir: SkipDir) = on {
        // Skip lengths are read from settings on each skip, so a changed setting applies to the
        // next one.
        val by = if (dir == SkipDir.BACK) parseSkipBack(store.setting(account(), SKIP_BACK_SETTING))
        else parseSkipForward(store.setting(account(), SKIP_FORWARD_SETTING))
        core.seek(skipTarget(positionMs(), core.snapshot().durationMs, by, dir))
    }
    /**
     * During a preview, seeking moves the slot's start point rather than the engine.
     */
    override fun seekTo(ms: Long, by: SeekBy) = on { if (preview != null) slot.seek(ms) else core.seek(ms) }
    override fun seekToPlace(key: PositionKey, chapterId: String?, ms: Long): Boolean = on {
        val item = core.current()
        // Matches when the position key is the same and either no chapter was asked for or the
        // current ref id equals it; otherwise nothing seeks and false is returned.
        val here = item != null && positionKeyOf(item) == key && (chapterId == null || item.ref?.id == chapterId)
        if (here) core.seek(ms)
        here
    }
    override fun setSpeed(f: Float) = on { core.setSpeed(f) }
    override fun warm(item: PlayableItem): Boolean = on { core.warm(item) }
    override fun releaseWarm() = on { core.releaseWarm() }
    override fun playAt(index: Int) = on {
        // During a preview, the index points into the restored rows and starts playback there.
        if (preview != null) start(slot.takeAt(index)) else apply(upNext.playAt(index, hooks.items, this.index))
    }
    override fun removeAt(index: Int) = on {
        if (preview != null) editPreview(RestoredEdit.Remove(index)) else apply(upNext.removeAt(index, hooks.items, this.index))
    }
    override fun move(from: Int, to: Int, action: QueueAction) = on {
        if (preview != null) editPreview(RestoredEdit.Move(from, to)) else apply(upNext.move(from, to, action, hooks.items, index))
    }
    override fun clearUpNext() = on { if (preview != null) editPreview(RestoredEdit.Clear) else apply(upNext.clearUpNext(hooks.items, index)) }
    override fun hideContinuePill() = on { slot.dismiss() }
    /** The account changed (and at start): the continue preview is read for it, offered while nothing is loaded. */
    override fun accountChanged() = main.execute {
        val read = readRestore(store, account())
        val empty = core.current() == null
        slot.offer(slot.begin(), read.copy(restored = read.restored?.takeIf { empty }?.let(::withContext)), empty)
    }
    /** The restored queue with the stored book's rest brought back behind its chapter (the restored item when it is one), marked as its context again. */
    private fun withContext(r: Restored): Restored {
        val context = decodeContextSetting(store.setting(account(), QUEUE_CONTEXT_KEY)) ?: return r
        val ofBook = { it: PlayableItem -> it.kind == PlayableKind.AUDIOBOOK_CHAPTER && it.ref?.parentId == context.bookId }
        // The restored index if it is a chapter of the stored book, else the first such chapter,
        // else -1.
        val at = r.index.takeIf { r.items.getOrNull(it)?.let(ofBook) == true } ?: r.items.indexOfFirst(ofBook)
        // Context items already in the restored list are skipped, so none appears twice.
        val rest = context.items.filter { c -> r.items.none { it.id == c.id } }
        if (at < 0 || rest.isEmpty()) return r
        tail.markContext(context.bookId, rest.map { it.id })
        // Items [A, C1, B] at index 2 with rest [C2, C3] become [A, C1, C2, C3, B], and the index
        // moves 2 → 4.
        return r.copy(items = r.items.take(at + 1) + rest + r.items.drop(at + 1), index = if (r.index > at) r.index + rest.size else r.index)
    }
    override fun contextIds(): Set<String> = on { tail.contextIds(hooks.items, index) }
    override fun tailIds(): Set<String> = on { tail.tailIds(hooks.items, index) }
    override val contextBookSlug: String? get() = on { tail.contextBook?.let { b -> hooks.items.firstNotNullOfOrNull { it.ref?.takeIf { r -> r.parentId == b }?.bookSlug } } }
    /** Drops the book's rest from the playlist and forgets it. */
    override fun dropContext() = on {
        // An empty value clears the stored context.
        store.putSetting(account(), QUEUE_CONTEXT_KEY, "", notify = false)
        val now = index
        // Everything up to the current item stays; after it, context items are removed.
        val list = hooks.items.filterIndexed { i, it -> i <= now || !tail.isContext(it.id) }
        // The core is edited only when something was actually removed.
        if (list.size < hooks.items.size) core.edit(list, now)
        tail.dropContext()
    }
    override fun enqueue(item: PlayableItem, where: QueueWhere, done: (EnqueueResult) -> Unit) = on {
        // Last-played is a device-wide setting, not a per-account one.
        apply(upNext.enqueue(item, where, hooks.items, index, stored(), decodeLastPlayed(store.setting(AccountId.DEVICE, LAST_PLAYED_KEY))?.item), done)
    }
    /**
     * Returns true only when a previous item existed and was handed to playNow.
     */
    override fun playPrevious(): Boolean = on { core.previousItem?.let { playNow(it) } != null }
    /**
     * The just-refreshed episodes of [showId] ([episodesNewestFirst]): when the show's new-episodes mode is TOP, those its
     * ledger has not seen (nor played to the end, nor queued) go to the top of Up Next, the playlist or, when nothing
     * plays, the stored queue; the ledger then takes their ids. Answers how many were queued.
     */
    fun queueNew(showId: String, episodesNewestFirst: List<PlayableItem>): Int = on {
        val key = queueNewSeenKey(showId)
        val seen = decodeSeen(store.setting(account(), key))
        val playing = core.current() != null
        val queued = if (playing) hooks.items else stored()
        // Episodes whose stored position is marked completed are left out of queueing.
        val done = episodesNewestFirst.filter { positionKeyOf(it)?.let { k -> store.positionOf(account(), k.kind, k.id)?.input?.completed } == true }
        // Outside TOP mode nothing is queued, but the ledger below still takes every id.
        val new = if (decodeShowPrefs(store.setting(account(), showPrefsKey(showId))).newEpisodes != NewEpisodes.TOP) emptyList()
        else newForQueue(showId, episodesNewestFirst, seen?.toSet(), emptySet(), done.map { it.id }.toSet(), queued.map { it.id }.toSet())
        // When nothing plays, the anchor in the stored queue comes from the last-played item.
        val anchor = if (playing) index else storedAnchor(queued, decodeLastPlayed(store.setting(AccountId.DEVICE, LAST_PLAYED_KEY))?.item)
        val (list, added) = enqueueMany(queued, anchor, new, QueueWhere.NEXT)
        // After the edit, the current item's new index is looked up by id, so playback stays on
        // it.
        if (added > 0 && playing) core.edit(list, list.indexOfFirst { it.id == core.current()?.id })
        else if (added > 0) store.setQueue(account(), list.mapNotNull(::queueEntryOf))
        // All the ids passed in join the ledger, queued or not, so none is offered again.
        store.putSetting(account(), key, encodeSeen(mergeSeen(seen.orEmpty(), episodesNewestFirst.map { it.id })), notify = false)
        added
    }
    /** A sync changed the stored show prefs: the playing episode's show speed is set again from them. */
    fun showPrefsChanged() = on { hooks.showSpeed() }
    /** A sync changed the stored queue: the playlist (or the continue preview) adopts it (live items kept in place); what plays keeps playing. */
    fun adoptStored() = on {
        // With nothing loaded, the preview's list is replaced instead.
        val now = core.current() ?: return@on slot.replaceList(stored())
        // If the stored queue lacks what plays, that item is put first so playback does not move.
        val list = adoptQueue(hooks.items, stored()).let { if (it.any { i -> i.id == now.id }) it else listOf(now) + it }
        core.edit(list, list.indexOfFirst { it.id == now.id })
    }
    override fun playPreviousChapter() = on {
        // Does nothing unless the item before the current one is an audiobook chapter.
        if (hooks.items.getOrNull(index - 1)?.kind == PlayableKind.AUDIOBOOK_CHAPTER) core.load(hooks.items, index - 1)
    }
}
