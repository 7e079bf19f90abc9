package com.talsatix.shared

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.catalog.CATALOG_FRESH_MS
import com.talsatix.shared.catalog.CATALOG_LOCALE
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.classifyFetch
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.stations.CatalogRunReport
import com.talsatix.shared.catalog.stations.SqliteCatalogFiles
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.store.JdbcDiskFullProbe
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PlaybackStore
import com.talsatix.shared.store.StoreListener
import com.talsatix.shared.store.SystemStoreClock
import com.talsatix.shared.store.asPlaybackStore
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.io.File
import java.util.Properties
import kotlin.random.Random

/**
 * The start: creates the core's parts over the data folder the host hands in and joins them, as
 * the desktop shell starts the core. [close] ends it.
 *
 * @param dataDir the folder the local store lives in; created when absent.
 * @param apiOrigin the origin of the app's API.
 * @param listener told when the store changes, so screens can reread it.
 * @param catalogOrigin the origin of the station catalog's manifest, snapshot and changes.
 * @param allowLoopback lets the source transport reach loopback and private addresses (stand-ins).
 */
class AppCore(
    val dataDir: File,
    val apiOrigin: String = API_ORIGIN,
    listener: StoreListener = StoreListener { },
    val catalogOrigin: String = CATALOG_ORIGIN,
    allowLoopback: Boolean = false,
) : AutoCloseable {
    // The schema is created on a new file, or migrated from the file's user_version.
    private val driver = JdbcSqliteDriver(
        "jdbc:sqlite:" + File(dataDir.apply { mkdirs() }, DB_FILE).path,
        Properties(),
        TalsaTixDatabase.Schema,
    )

    /** The on-device store. */
    val store: LocalStore = LocalStore(driver, SystemStoreClock, JdbcDiskFullProbe, Random.Default, listener = listener)

    /** The store as the player reads and writes it. */
    val playback: PlaybackStore = store.asPlaybackStore()

    /** The transport of fetches outside the app's API (the station catalog's). */
    val sourceTransport: SourceTransport = HttpSourceTransport(SourceUserAgent.build(null, "Linux"), allowLoopback)

    /** The offline station catalog, kept in the data folder's `catalog` folder. */
    val catalog: StationCatalogService = StationCatalogService(
        SqliteCatalogFiles(File(dataDir, "catalog")), sourceTransport, { true }, SystemStoreClock::wallMs, catalogOrigin,
    )

    /** One catalog run; the reader is then published so `LocalCatalog.reader` reads it. */
    fun runCatalog(manual: Boolean = false): CatalogRunReport = catalog.run(manual).also { catalog.publish() }

    // When the last fetch found the server down; needsRefresh waits 30 s after it.
    @Volatile private var lastDownAtMs: Long? = null

    /**
     * A screen's body: the cached copy under [screen] while fresh, else [transport]'s answer to
     * [request] (sent with the cached ETag), kept with putScreen. A 304 keeps the cached copy fresh;
     * when the server is down or refuses, the cached copy, if any, is served.
     */
    fun fetch(request: SyncRequest, screen: String, transport: SyncTransport, freshMs: Long = CATALOG_FRESH_MS): String? {
        val account = request.account
        val stored = store.readScreen(account, screen, CATALOG_LOCALE)
        val now = SystemStoreClock.wallMs()
        if (!needsRefresh(stored, now, lastDownAtMs, freshMs)) return stored?.body
        val answer = transport.exchange(if (stored?.etag != null) request.copy(ifNoneMatch = stored.etag) else request)
        return when (classifyFetch(answer)) {
            FetchOutcome.OK -> (answer as SyncAnswer.Http).body.also { store.putScreen(account, screen, CATALOG_LOCALE, answer.etag, it) }
            FetchOutcome.NOT_MODIFIED -> stored?.body?.also { store.putScreen(account, screen, CATALOG_LOCALE, stored.etag, it) }
            FetchOutcome.DOWN -> stored?.body.also { lastDownAtMs = now }
            FetchOutcome.REFUSED -> stored?.body
        }
    }

    /** Closes the catalog and the store's database. */
    override fun close() {
        catalog.close()
        driver.close()
    }

    companion object {
        /** The store's file in the data folder. */
        const val DB_FILE: String = "talsatix.db"
    }
}
