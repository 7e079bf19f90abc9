package com.talsatix.shared.player

/**
 * Up Next / play-queue decisions. Pure and platform-free: callers feed in the
 * playlist + index + the user gesture and get back an effect they apply to
 * their player session.
 *
 * Two queue modes, one model:
 *  - PLAYLIST: the player playlist is the app queue; edits return
 *    [UpNextEffect.EditPlaylist].
 *  - STORED_BESIDE: the app queue waits in memory as a working set; edits
 *    return [UpNextEffect.WriteStored].
 *
 * Every decision is logged ("play now kept=N requeued=M dropped=K" /
 * "queue action=<KIND> from= to= stale=BOOL source=PLAYLIST|STORED_BESIDE").
 */
class UpNextModel(private val log: (String) -> Unit = {}) {
    /** The loaded/edited app queue while [storedBeside] (empty otherwise). */
    var stored: List<PlayableItem> = emptyList()
        private set

    /** STORED_BESIDE after the last [follow]; cleared by [reset]. */
    var storedBeside: Boolean = false
        private set

    /** Bumped on every edit/reset/mode flip/commit; load completions re-enter
     *  through [loaded] which drops them when the generation moved meanwhile. */
    var generation: Int = 0
        private set

    /**
     * Drive the queue mode. On a transition the working set is cleared and the
     * generation bumped, and the new value is returned; false when unchanged.
     */
    fun follow(beside: Boolean): Boolean {
        // The result is true only when entering STORED_BESIDE. Both "unchanged" and "switched to
        // PLAYLIST" return false.
        if (beside == storedBeside) return false
        storedBeside = beside
        generation++
        stored = emptyList()
        return beside
    }

    /** Drops the working set and leaves STORED_BESIDE. */
    fun reset() {
        generation++
        stored = emptyList()
        storedBeside = false
    }

    /**
     * An async load completed. Drops the result iff the mode left
     * STORED_BESIDE or the generation moved since the load began.
     * Returns whether the working set was replaced.
     */
    fun loaded(gen: Int, items: List<PlayableItem>): Boolean {
        // [gen] must be the [generation] read when the load started. Any follow, reset, edit or
        // commit since then makes the result stale.
        if (gen != generation || !storedBeside) return false
        stored = items
        return true
    }

    /** A store write landed: bump the generation and adopt it as the working
     *  set while STORED_BESIDE. */
    fun committed(list: List<PlayableItem>) {
        // The bump also happens in PLAYLIST mode, so a pending load is dropped either way.
        generation++
        if (storedBeside) stored = list
    }

    fun view(playlist: List<PlayableItem>, index: Int): UpNextView =
        if (storedBeside) {
            // Rows are numbered by their position in [stored], and no row is current.
            UpNextView(stored.mapIndexed(::row), QueueTarget.STORED_BESIDE, -1, stored.size)
        } else {
            // An index outside the playlist gives an empty view with count 0.
            val known = index in playlist.indices
            UpNextView(
                rows = if (known) upNextIndices(playlist.size, index).map { row(it, playlist[it]) } else emptyList(),
                source = QueueTarget.PLAYLIST,
                current = if (known) index else -1,
                count = if (known) playlist.size else 0,
            )
        }

    private fun row(i: Int, p: PlayableItem) = QueueRow(i, p.id, p.title, p.subtitle, p.artwork)

    private fun source() = if (storedBeside) "STORED_BESIDE" else "PLAYLIST"

    private fun stale(action: QueueAction, from: Int, to: Int): UpNextEffect.Stale {
        log("queue action=${action.name} from=$from to=$to stale=true source=${source()}")
        return UpNextEffect.Stale(action, from, to)
    }

    /** Tapping an Up Next row (never the current one): a new session. */
    fun playAt(index: Int, playlist: List<PlayableItem>, current: Int): UpNextEffect {
        val items = if (storedBeside) stored else playlist
        // The stored set has no playing row, so -1 is passed as current.
        val range = upNextIndices(items.size, if (storedBeside) -1 else current)
        // An index outside the visible range returns Stale instead of throwing.
        if (index !in range) return stale(QueueAction.PLAY, index, index)
        log("queue action=PLAY from=$index to=$index stale=false source=${source()}")
        return UpNextEffect.Play(items, index)
    }

    /** Manual removal by Up Next position; the playing row can't be removed. */
    fun removeAt(index: Int, playlist: List<PlayableItem>, current: Int): UpNextEffect {
        val items = if (storedBeside) stored else playlist
        val range = upNextIndices(items.size, if (storedBeside) -1 else current)
        if (index !in range) return stale(QueueAction.REMOVE, index, -1)
        log("queue action=REMOVE from=$index to=-1 stale=false source=${source()}")
        val list = items.toMutableList()
        list.removeAt(index)
        return edited(list, current)
    }

    /** Moves the row currently at [from] to [to] (remove-then-insert). */
    fun move(from: Int, to: Int, action: QueueAction, playlist: List<PlayableItem>, current: Int): UpNextEffect {
        val items = if (storedBeside) stored else playlist
        val range = upNextIndices(items.size, if (storedBeside) -1 else current)
        // Moving a row onto itself is reported as Stale rather than a no-op success, so nothing is
        // logged as an edit.
        if (from !in range || to !in range || from == to) return stale(action, from, to)
        log("queue action=${action.name} from=$from to=$to stale=false source=${source()}")
        val list = items.toMutableList()
        // Removal happens first, so [to] indexes the shortened list. For example, [A,B,C,D] with
        // from=1 and to=3 becomes [A,C,D] and then [A,C,D,B].
        list.add(to, list.removeAt(from))
        return edited(list, current)
    }

    /** Clear Up Next: everything after the current item. */
    fun clearUpNext(playlist: List<PlayableItem>, current: Int): UpNextEffect {
        if (storedBeside) {
            log("queue action=CLEAR from=0 to=-1 stale=false source=STORED_BESIDE")
            // The working set has no playing row, so clearing it empties all of it.
            return edited(emptyList(), current)
        }
        // The rows after the current item start here. With current=2 and 5 items, take(3) keeps
        // indices 0..2. With current=-1 the whole playlist is cleared.
        val first = current + 1
        // Nothing follows the current item, so this returns None without logging.
        if (first >= playlist.size) return UpNextEffect.None
        log("queue action=CLEAR from=$first to=-1 stale=false source=PLAYLIST")
        return UpNextEffect.EditPlaylist(playlist.take(first), current)
    }

    private fun edited(list: List<PlayableItem>, current: Int): UpNextEffect {
        // PLAYLIST edits leave [generation] alone because only the stored working set has loads to
        // invalidate.
        if (!storedBeside) return UpNextEffect.EditPlaylist(list, current)
        generation++ // an in-flight original load must not resurrect the
        stored = list // pre-edit working set.
        return UpNextEffect.WriteStored(list)
    }

    /** Plays [item] as the new current item, keeping the queue around it. */
    fun playNow(
        item: PlayableItem,
        playlist: List<PlayableItem>,
        index: Int,
        positionMs: Long?,
        durationMs: Long?,
        storedForEmpty: List<PlayableItem>? = null,
        contextIds: Set<String> = emptySet(),
    ): UpNextEffect {
        // An item the queue refuses still plays, as a one-item session that ignores the queue.
        if (!queueAccepts(item)) return UpNextEffect.Play(listOf(item), 0)
        val kind = playlist.getOrNull(index)?.kind
        val target = queueTarget(kind, playlist.size, storedBeside)
        val result = when (target) {
            QueueTarget.PLAYLIST ->
                playNowOp(playlist, index, positionMs, durationMs, item, contextIds = contextIds)
            // The stored set has no current item, so position, duration and [contextIds] are not
            // passed on.
            QueueTarget.STORED_BESIDE -> playNowOp(stored, -1, null, null, item)
            // NeedStored asks the caller to load the stored queue and call again with
            // [storedForEmpty].
            QueueTarget.STORED_EMPTY ->
                storedForEmpty?.let { playNowOp(it, -1, null, null, item) }
                    ?: return UpNextEffect.NeedStored
        }
        log(
            "play now kept=${(result.items.size - 1 - result.index).coerceAtLeast(0)} " +
                "requeued=${result.requeued} dropped=${result.dropped}",
        )
        return UpNextEffect.Play(result.items, result.index)
    }

    /** Adds [item] to the queue selected by the current mode. PLAYLIST anchors
     *  at [index], STORED_BESIDE at the end, STORED_EMPTY at [last]. */
    fun enqueue(
        item: PlayableItem,
        where: QueueWhere,
        playlist: List<PlayableItem>,
        index: Int,
        storedForEmpty: List<PlayableItem>? = null,
        /** Anchor item for STORED_EMPTY. */
        last: PlayableItem? = null,
    ): UpNextEffect {
        if (!queueAccepts(item)) {
            log("queue add where=${where.name} op=REFUSED at=-1 source=PLAYLIST result=${EnqueueResult.REFUSED.name}")
            return UpNextEffect.Result(EnqueueResult.REFUSED)
        }
        val target = queueTarget(playlist.getOrNull(index)?.kind, playlist.size, storedBeside)
        val queued = when (target) {
            QueueTarget.PLAYLIST -> playlist
            QueueTarget.STORED_BESIDE -> stored
            QueueTarget.STORED_EMPTY -> storedForEmpty
                ?: return UpNextEffect.NeedStored
        }
        val anchor = when (target) {
            QueueTarget.PLAYLIST -> index
            QueueTarget.STORED_BESIDE -> -1
            QueueTarget.STORED_EMPTY -> storedAnchor(queued, last)
        }
        // [enqueueOp] decides from IDs alone. [applyEnqueue] then places the real item.
        val op = enqueueOp(queued.map { it.id }, anchor, item.id, where)
        // Only a Refused op carries a refusal; every other op reports OK.
        val result = (op as? EnqueueOp.Refused)?.result ?: EnqueueResult.OK
        logAdd(where, op, target, result)
        // Unchanged ends here as Result(OK) with no write.
        if (op is EnqueueOp.Refused || op is EnqueueOp.Unchanged) return UpNextEffect.Result(result)
        val list = applyEnqueue(queued, op, item)
        if (target != QueueTarget.PLAYLIST) {
            return UpNextEffect.WriteStored(
                list,
                if (target == QueueTarget.STORED_EMPTY) storedAnchor(list, last).coerceAtLeast(0) else null,
            )
        }
        // PLAYLIST: resolve new-current by ID (content-safe).
        val currentId = playlist.getOrNull(index)?.id
        // If the current item's ID is not in the new list, the old index is kept. An insert before
        // current=2 finds it at 3.
        return UpNextEffect.EditPlaylist(list, list.indexOfFirst { it.id == currentId }.let { if (it >= 0) it else index })
    }

    private fun logAdd(where: QueueWhere, op: EnqueueOp, target: QueueTarget, result: EnqueueResult) {
        val (opName, at) = when (op) {
            is EnqueueOp.Insert -> "INSERT" to op.at
            is EnqueueOp.Move -> "MOVE" to op.to
            is EnqueueOp.Unchanged -> "NONE" to op.at
            is EnqueueOp.Refused -> "REFUSED" to -1
        }
        log("queue add where=${where.name} op=$opName at=$at source=${target.name} result=${result.name}")
    }
}
