package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.surf.AdvanceKind
import com.talsatix.shared.surf.SurfAdvance

/**
 * Wires the platform's player state into the car SCAN: the platform relays
 * play state and the current item, [tick] drives [SurfAdvance]'s clock, the
 * scan only shows when the feed contains the current item and has a next
 * one, and when the clock is due the next item is played.
 *
 * Transport-free: [feed], [play] and [changed] are the seam to the platform
 * (ids in play order, starting an item, re-pushing the tree). [tick] returns
 * the delay until the next tick, or null when none is needed.
 */
class CarScanDriver(
    clock: StoreClock,
    /** The platform's current playback feed, in play order. */
    private val feed: () -> List<String>,
    /** The platform starts this item. */
    private val play: (itemId: String) -> Unit,
    /** The scan state changed — re-push the car tree. */
    private val changed: () -> Unit,
) {
    private val advance = SurfAdvance(clock)

    private var itemId: String? = null
    private var movingTo: String? = null
    private var playing = false
    private var buffering = false
    private var error = false
    private var ended = false

    /** Last published scan — the tree is only rebuilt when this changes. */
    private var published: Published? = null
    /** Kind of the current item. */
    private var kind: AdvanceKind = AdvanceKind.RADIO

    init {
        // Stays disabled until item() finds the current item in the feed.
        advance.setEnabled(false)
    }

    /** The car display was (dis)connected. */
    fun connected(value: Boolean) {
        advance.shown(value)
        emit()
    }

    /** Connectivity changed. */
    fun online(value: Boolean) {
        advance.online(value)
    }

    /** Play state relayed from the platform. */
    fun playback(playing: Boolean, buffering: Boolean, error: Boolean, ended: Boolean) {
        this.playing = playing
        this.buffering = buffering
        this.error = error
        this.ended = ended
        advance.playback(playing, buffering, error, ended)
        emit()
    }

    /** The platform's current item changed — mapped to this feed. */
    fun item(id: String?) {
        // The same id reported twice is ignored, so the page is not moved again.
        if (id == itemId) return
        itemId = id
        val items = feed()
        val index = if (id != null) items.indexOf(id) else -1
        if (index < 0) {
            advance.setEnabled(false)
            movingTo = null
        } else {
            advance.setEnabled(true)
            kind = kindOfId(checkNotNull(id))
            // The last argument is true only when this item is the one tick() started.
            advance.page(index, kind, index < items.size - 1, id == movingTo)
            // Cleared so that a later pick of a different item does not count as an advance.
            movingTo = null
            // Re-apply the current play state after the page move.
            advance.playback(playing, buffering, error, ended)
        }
        published = null // re-publish even if the tree happens to look equal
        emit()
    }

    /** Keep listening to the current item. */
    fun keep() {
        advance.keep()
        emit()
    }

    /** What the tree should show: null unless the current item is in the feed and has a next one. */
    fun scan(): CarScan? {
        val items = feed()
        val at = itemId?.let { items.indexOf(it) } ?: -1
        // The last item in the feed has no next one, so no scan is shown for it.
        return if (at >= 0 && at < items.size - 1) {
            carScan(
                view = advance.view(),
                remainingMs = advance.remainingMs(),
                kind = kind,
            )
        } else {
            null
        }
    }

    /** True when the feed contains the current item. */
    fun active(): Boolean = itemId?.let { it in feed() } ?: false

    /** Clock-due work. Returns ms until the next tick, or null when none. */
    fun tick(): Long? {
        advance.takeDue()?.let { next ->
            val items = feed()
            // The feed may have changed since the index was counted, so an index outside it is
            // dropped.
            if (next in items.indices) {
                // Set before play() so that an item() report made during play() still matches it.
                movingTo = items[next]
                play(items[next])
            }
        }
        emit()
        // The floor keeps a tick loop from spinning at zero delay. For example, 10 ms becomes 50
        // ms.
        return advance.delayMs()?.coerceAtLeast(50L)
    }

    private fun kindOfId(id: String): AdvanceKind =
        when (PlayableKind.ofId(id)) {
            PlayableKind.PODCAST_EPISODE -> AdvanceKind.PODCAST
            PlayableKind.AUDIOBOOK_CHAPTER -> AdvanceKind.BOOK
            else -> AdvanceKind.RADIO
        }

    private fun emit() {
        // Only the step is compared, so the tree is re-pushed only when the step changes, not on
        // every remaining-time update.
        val current = scan()?.let { Published(it.step) }
        if (current != published) {
            published = current
            changed()
        }
    }

    private data class Published(val step: Int)
}
