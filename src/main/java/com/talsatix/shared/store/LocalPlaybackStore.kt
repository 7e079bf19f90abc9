/*
 * Adapts a LocalStore to PlaybackStore by forwarding each call unchanged, so the playback engine
 * gets the store's locking, in-memory holds and outbox behaviour through a narrower surface.
 */
@file:JvmName("PlaybackStoreKt")

package com.talsatix.shared.store

import com.talsatix.shared.show.ShowPrefs

/**
 * [PlaybackStore] over a [LocalStore] — pure delegation; this facade adds no behaviour.
 */
private class LocalPlaybackStore(private val store: LocalStore) : PlaybackStore {
    override fun queue(account: AccountId): List<QueueEntry> = store.queue(account)
    override fun setQueue(account: AccountId, entries: List<QueueEntry>) = store.setQueue(account, entries)
    override fun positionOf(account: AccountId, kind: RecordKind, id: RecordId): StoredPosition? =
        store.positionOf(account, kind, id)
    /**
     * A commit that fails here comes back as HELD_IN_MEMORY rather than as an error.
     */
    override fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean) =
        store.recordPosition(account, input, notify)
    override fun setting(account: AccountId, key: SettingKey): String? = store.setting(account, key)
    /**
     * Overrides the interface default: LocalStore.putShowPrefs also queues a SHOW_PREFS outbox op
     * when listening sync is on and the value changed.
     */
    override fun putShowPrefs(account: AccountId, podcastId: RecordId, value: ShowPrefs) =
        store.putShowPrefs(account, podcastId, value)
    override fun putSetting(account: AccountId, key: SettingKey, value: String, notify: Boolean) =
        store.putSetting(account, key, value, notify)
}

/** This [LocalStore] as a [PlaybackStore] facade. */
fun LocalStore.asPlaybackStore(): PlaybackStore = LocalPlaybackStore(this)
