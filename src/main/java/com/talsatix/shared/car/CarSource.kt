/*
 * Declares the queries the car screens use for library rows, the queue, recents, downloads, stored
 * positions and seen records, plus string lookups for screens and settings. Only screenStoredAt
 * has a default body, which returns null.
 */
package com.talsatix.shared.car

import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord

/**
 * Data access for the car screens.
 */
interface CarSource {
    fun favouriteStations(): List<LibraryRow>
    fun favouriteBooks(): List<LibraryRow>
    fun subscriptions(): List<LibraryRow>
    fun queue(): List<PlayableItem>
    fun recents(): List<RecentEntry>
    fun position(kind: RecordKind, id: String): PositionInput?
    fun downloads(): List<DownloadRow>
    fun record(kind: RecordKind, id: String): SeenRecord?

    fun screen(key: String): String?
    fun screenStoredAt(key: String): Long? = null

    /**
     * Settings come back as raw nullable strings, so parsing and defaults are left to callers.
     */
    fun setting(key: String): String?
    fun deviceSetting(key: String): String?
}
