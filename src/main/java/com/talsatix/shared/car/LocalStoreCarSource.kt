/*
 * Adapts a LocalStore to CarSource for one account, with each method forwarding a single store
 * read. Library lists pass through visibleRows, queue descriptors are decoded, and downloads are
 * filtered by state. Screens and device settings are read under AccountId.DEVICE instead of the
 * account. The class holds no state beyond its two constructor values.
 */
package com.talsatix.shared.car

import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.visibleRows
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.download.DownloadRow

/** The device's [LocalStore] as a [CarSource] for one account. */
class LocalStoreCarSource(
    private val store: LocalStore,
    private val account: AccountId,
) : CarSource {

    override fun favouriteStations(): List<LibraryRow> =
        visibleRows(store.libraryRows(account, LibraryList.FAVOURITE_STATION))

    override fun favouriteBooks(): List<LibraryRow> =
        visibleRows(store.libraryRows(account, LibraryList.FAVOURITE_BOOK))

    override fun subscriptions(): List<LibraryRow> =
        visibleRows(store.libraryRows(account, LibraryList.SUBSCRIPTION))

    /**
     * Entries for which decodePlayable returns null are skipped, so this list can be shorter than
     * the stored queue.
     */
    override fun queue(): List<PlayableItem> =
        store.queue(account).mapNotNull { decodePlayable(it.descriptor) }

    override fun recents(): List<RecentEntry> = store.recents(account)

    override fun position(kind: RecordKind, id: String): PositionInput? =
        store.positionOf(account, kind, id)?.input

    /**
     * Only downloads in the DONE state are returned; any other state is left out.
     */
    override fun downloads(): List<DownloadRow> =
        store.downloads(account).filter { it.state == DownloadState.DONE }

    override fun record(kind: RecordKind, id: String): SeenRecord? =
        store.readRecord(account, kind, id)?.record

    override fun screen(key: String): String? =
        // Screens are stored for the device, not for an account.
        store.readScreen(AccountId.DEVICE, key, "*")?.body

    /**
     * Uses the same device key and "*" argument as screen, so the timestamp refers to that
     * screen's record.
     */
    override fun screenStoredAt(key: String): Long? =
        store.readScreen(AccountId.DEVICE, key, "*")?.storedAtMs

    override fun setting(key: String): String? = store.setting(account, key)

    /**
     * Unlike setting, this ignores the account and reads the device-wide value.
     */
    override fun deviceSetting(key: String): String? = store.setting(AccountId.DEVICE, key)
}
