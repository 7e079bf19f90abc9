/*
 * Declares the player surface: read-only state about the current item and queue, plus commands to
 * start, seek, reorder and enqueue items. Members from onPlayer downward have default bodies, so
 * an implementation may leave them out.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.PositionKey

interface PlaybackPort {
    val playingId: String?
    val now: NowState?
    val previousItem: PlayableItem?
    val queue: List<QueueRow>
    val queueSource: QueueTarget
    val queueCurrent: Int
    val queueCount: Int
    val listenClock: ListenClock
    fun positionMs(): Long
    fun nowItem(): PlayableItem?
    fun goTo(): List<GoToTarget>

    fun play(items: List<PlayableItem>, start: Int)
    fun playNow(item: PlayableItem)
    fun toggle()
    fun stop()
    fun skip(dir: SkipDir)
    fun seekTo(ms: Long, by: SeekBy = SeekBy.SLIDER)
    fun seekToPlace(key: PositionKey, chapterId: String?, ms: Long): Boolean
    fun setSpeed(f: Float)
    fun playAt(index: Int)
    fun removeAt(index: Int)
    /**
     * Without an explicit action, a move to a lower index counts as UP, and any other move,
     * including from equal to to, counts as DOWN.
     */
    fun move(from: Int, to: Int, action: QueueAction = if (to < from) QueueAction.UP else QueueAction.DOWN)
    fun clearUpNext()
    fun enqueue(item: PlayableItem, where: QueueWhere, done: (EnqueueResult) -> Unit)
    fun playPrevious(): Boolean
    fun playPreviousChapter()
    /**
     * The default getter always returns null and the default setter discards the value, so an
     * assigned callback is lost unless both are overridden.
     */
    var onPlayer: ((PlayableItem, Boolean) -> Unit)?
        get() = null
        set(value) {}
    val continuePill: Boolean get() = false
    fun accountChanged() {}
    fun warm(item: PlayableItem): Boolean = false
    fun releaseWarm() {}
    fun tailIds(): Set<String> = emptySet()
    fun contextIds(): Set<String> = emptySet()
    val contextBookSlug: String? get() = null
    fun dropContext() {}
    val autoUpNext: AutoUpNextActions? get() = null
    fun hideContinuePill() {}
}
