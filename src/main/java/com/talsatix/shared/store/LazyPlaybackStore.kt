package com.talsatix.shared.store

import com.talsatix.shared.show.ShowPrefs

/**
 * A [PlaybackStore] that builds its backing [LocalStore] only on first use.
 * It holds a [store] builder, not an instance, so the open cost is paid lazily.
 */
class LazyPlaybackStore(private val store: () -> LocalStore) : PlaybackStore {
    /**
     * Built on the first call to any method. Kotlin's default synchronized lazy runs store() once
     * across threads; if it throws, the next call tries again.
     */
    private val real: PlaybackStore by lazy { store().asPlaybackStore() }

    /**
     * Every method forwards unchanged, with notify flags passed through as given.
     */
    override fun queue(account: AccountId): List<QueueEntry> = real.queue(account)

    override fun setQueue(account: AccountId, entries: List<QueueEntry>): WriteResult =
        real.setQueue(account, entries)

    override fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition? =
        real.positionOf(account, kind, id)

    override fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean): WriteResult =
        real.recordPosition(account, input, notify)

    override fun setting(account: AccountId, key: String): String? = real.setting(account, key)

    override fun putSetting(account: AccountId, key: String, value: String, notify: Boolean): WriteResult =
        real.putSetting(account, key, value, notify)

    override fun putShowPrefs(account: AccountId, podcastId: String, value: ShowPrefs): WriteResult =
        real.putShowPrefs(account, podcastId, value)
}
