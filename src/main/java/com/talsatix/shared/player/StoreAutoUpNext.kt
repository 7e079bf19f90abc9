/*
 * Connects the auto-up-next actions to the local store for the current account. The switch and the
 * dismissed list are kept as account settings and read fresh on every call. Suggestions are
 * rebuilt from stored state on each request rather than kept. [item] and [markPlayed] both go
 * through [suggestions], so they only see an item while it is suggested and the switch is on.
 */
package com.talsatix.shared.player

import com.talsatix.shared.library.AutoInput
import com.talsatix.shared.library.Dismissal
import com.talsatix.shared.library.LATEST_CACHE_SETTING
import com.talsatix.shared.library.QUEUE_AUTO_DISMISSED_KEY
import com.talsatix.shared.library.QUEUE_AUTO_KEY
import com.talsatix.shared.library.autoUpNext
import com.talsatix.shared.library.decodeDismissed
import com.talsatix.shared.library.decodeLatestCache
import com.talsatix.shared.library.encodeDismissed
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore

/**
 * The project's own [AutoUpNextActions] over the [store]: the switch and the "not now" list are
 * account settings; "played" records the item's position as completed; [item] resolves a
 * suggestion of [suggestions], which runs `autoUpNext` over what the store holds (followed shows,
 * their new-episodes mode, the latest-episodes cache, recents and their positions) beside the [playlist].
 */
class StoreAutoUpNext(
    private val store: LocalStore,
    private val account: () -> AccountId,
    private val clock: () -> Long,
    private val playlist: () -> List<PlayableItem>,
    private val currentId: () -> String?,
) : AutoUpNextActions {
    /**
     * Only the exact stored text "true" turns the switch on; an absent value or any other text
     * reads as off.
     */
    override var on: Boolean
        get() = store.setting(account(), QUEUE_AUTO_KEY) == "true"
        set(value) { store.putSetting(account(), QUEUE_AUTO_KEY, value.toString()) }

    override fun notNow(mediaId: String) {
        // Read, append, write back: the new dismissal is stamped with [clock] and added after the
        // stored ones, and nothing here looks for an earlier entry with the same id.
        val list = decodeDismissed(store.setting(account(), QUEUE_AUTO_DISMISSED_KEY)) + Dismissal(mediaId, clock())
        store.putSetting(account(), QUEUE_AUTO_DISMISSED_KEY, encodeDismissed(list))
    }

    override fun markPlayed(mediaId: String) {
        // Returns without writing when the id is no longer among the suggestions, which includes
        // every call made while the switch is off.
        val item = item(mediaId) ?: return
        // The recorded position is the full duration, or 0 when the duration is unknown; a sample
        // is stored only when [positionSample] returns one.
        positionSample(item, item.durationMs ?: 0L, item.durationMs, PositionEdge.ENDED, true)
            ?.let { store.recordPosition(account(), it) }
    }

    override fun item(mediaId: String): PlayableItem? = suggestions().firstOrNull { it.id == mediaId }

    /** The suggested additions, best first; empty while the switch is off. */
    fun suggestions(): List<PlayableItem> = if (!on) emptyList() else autoUpNext(
        AutoInput(
            nowMs = clock(),
            followed = store.listItems(account(), LibraryList.SUBSCRIPTION).map { it.id }.toSet(),
            newEpisodes = { decodeShowPrefs(store.setting(account(), showPrefsKey(it))).newEpisodes },
            latest = decodeLatestCache(store.setting(account(), LATEST_CACHE_SETTING))?.episodes.orEmpty(),
            pins = emptyList(),
            recents = store.recents(account()),
            position = { kind, id -> store.positionOf(account(), kind, id)?.input },
            completed = emptySet(),
            downloaded = emptySet(),
            userIds = playlist().map { it.id }.toSet(),
            currentId = currentId(),
            dismissed = decodeDismissed(store.setting(account(), QUEUE_AUTO_DISMISSED_KEY)),
            online = true,
        ),
    ).map { it.item }
}
