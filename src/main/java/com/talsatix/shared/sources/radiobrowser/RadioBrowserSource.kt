package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.sources.SourcePolicy
import com.talsatix.shared.sources.SourceRouter
import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.store.LocalStore

/**
 * Skládá router, adresář a obnovu streamu dohromady. `StoreRbCache` a `recovery` sdílejí STEJNÝ
 * `LocalStore`.
 */
class RadioBrowserSource(
    private val store: () -> LocalStore,
    transport: SourceTransport,
    policy: () -> SourcePolicy,
    nowMs: () -> Long,
    serverDown: () -> Boolean = { false },
    reader: () -> StationCatalogReader? = { null },
) {
    val router = SourceRouter(nowMs, policy, serverDown)

    // The cache and the recovery below receive the same store supplier, so both resolve the same
    // LocalStore.
    val directory = RadioBrowserDirectory(
        transport = transport,
        router = router,
        policy = policy,
        nowMs = nowMs,
        cache = StoreRbCache(store),
    )

    private val recovery = StationStreamRecovery(
        directory = directory,
        reader = reader,
        store = store,
        nowMs = nowMs,
    )

    /** The stations found are remembered in the store, so favouriting, promotion and recovery find their rows. */
    fun search(query: String, limit: Int = 20): RbAnswer =
        directory.search(query, limit).also { a -> if (a is RbAnswer.Ok) a.rows.forEach { store().rememberRbStation(it) } }

    /**
     * Sám zkontroluje svůj scope (`claim`) — volající jen podá výsledek přehrávání. Chyba obnovy dává `null`.
     */
    fun recover(
        item: PlayableItem,
        failure: StreamFailure,
        attempt: Int,
    ): PlayableItem? {
        return try {
            // Recovery runs only when claim accepts the item. A RuntimeException from either call
            // becomes null instead of reaching the caller, while other Throwables still propagate.
            if (recovery.claim(item, failure, attempt)) recovery.recover(item) else null
        } catch (_: RuntimeException) { null }
    }
}
