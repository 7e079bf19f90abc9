/*
 * Declares the per-account reads and writes the playback engine needs: the queue, saved positions
 * and settings. Each write returns a WriteResult, and putShowPrefs has a default built on
 * putSetting that an implementation may override.
 */
package com.talsatix.shared.store

import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey

/** The playback-engine surface of the local store. */
interface PlaybackStore {
    fun queue(account: AccountId): List<QueueEntry>

    /**
     * An implementation may store only a prefix of entries; LocalStore keeps the first MAX_QUEUE
     * of them.
     */
    fun setQueue(account: AccountId, entries: List<QueueEntry>): WriteResult

    fun positionOf(account: AccountId, kind: RecordKind, id: RecordId): StoredPosition?

    fun recordPosition(account: AccountId, input: PositionInput, notify: Boolean = true): WriteResult

    fun setting(account: AccountId, key: SettingKey): String?

    fun putSetting(account: AccountId, key: SettingKey, value: String, notify: Boolean = true): WriteResult

    /** Persist a show's listening prefs as a setting, without notifying. */
    fun putShowPrefs(account: AccountId, podcastId: RecordId, value: ShowPrefs): WriteResult =
        putSetting(account, showPrefsKey(podcastId), encodeShowPrefs(value), notify = false)
}
