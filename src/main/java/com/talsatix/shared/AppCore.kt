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
import com.talsatix.shared.catalog.stations.LocalCatalog
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.PhoneFeedRefresh
import com.talsatix.shared.sources.RoutedSourceTransport
import com.talsatix.shared.sources.SourcePolicy
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.CorePlaybackPort
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.PlayerCore
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SongArtFetcher
import com.talsatix.shared.player.StorePlayerHooks
import com.talsatix.shared.store.AccountId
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
import com.talsatix.shared.sync.HttpSyncTransport
import java.io.File
import java.net.URI
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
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
 * @param sourceHosts outside hosts (Radio Browser, Deezer, feed hosts) fetched from another origin, host to
 *   origin; empty, today's hosts.
 * @param audio the device's audio output the player plays through.
 */
class AppCore(
    val dataDir: File,
    val apiOrigin: String = API_ORIGIN,
    listener: StoreListener = StoreListener { },
    val catalogOrigin: String = CATALOG_ORIGIN,
    allowLoopback: Boolean = false,
    sourceHosts: Map<String, String> = emptyMap(),
    audio: AudioEngine,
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

    /** The transport of fetches outside the app's API (station catalog, feeds, Radio Browser, Deezer). */
    val sourceTransport: SourceTransport =
        RoutedSourceTransport(HttpSourceTransport(SourceUserAgent.build(null, "Linux"), allowLoopback), sourceHosts)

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

    /** The account the player records against: the device's until someone signs in. */
    @Volatile
    var account: AccountId = AccountId.DEVICE

    // The player's thread (engine events, timers, store writes) and the network calls it makes.
    private val playerThread = ScheduledThreadPoolExecutor(1) { Thread(it, "player").apply { isDaemon = true } }
        .apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    private val net = Executors.newCachedThreadPool { Thread(it, "player-net").apply { isDaemon = true } }
    private fun later(ms: Long, run: Runnable): () -> Unit =
        playerThread.schedule(run, ms, TimeUnit.MILLISECONDS).let { f -> { f.cancel(false); Unit } }

    // The player's requests (source refresh, failure report, live view) are sent without a token.
    private val guest = object : Credentials {
        override fun tokenFor(account: AccountId): DeviceToken? = null
        override fun revoked(account: AccountId, sent: DeviceToken) {}
    }

    /** The app's API on [apiOrigin]; plain http only when the origin is 127.0.0.1. */
    val transport: HttpSyncTransport =
        HttpSyncTransport(apiOrigin, guest, URI(apiOrigin).host == "127.0.0.1", HttpSyncTransport.READ_TIMEOUT_MS)

    /** Followed podcast feeds, personal feeds, the source policy and station promotion, for the signed-in account. */
    val followed: FollowedSource = FollowedSource(
        { store }, { account }, transport, sourceTransport, SystemStoreClock::wallMs, stationReader = { LocalCatalog.reader },
    )

    /** The feed refresh a shell runs on launch, in the foreground or the background: one run per half hour. */
    val feedRefresh: PhoneFeedRefresh = PhoneFeedRefresh.over(followed, { store }, SystemStoreClock::wallMs)

    /** Radio Browser station search and stream recovery, its answers cached in the store. */
    val radioBrowser: RadioBrowserSource = RadioBrowserSource(
        { store }, sourceTransport, { followed.currentPolicy() ?: SourcePolicy(0L) }, SystemStoreClock::wallMs,
        reader = { LocalCatalog.reader },
    )

    /** Song covers looked up on Deezer, handed to the song art fetcher. */
    val deezer: DeezerDirect = DeezerDirect(sourceTransport, followed::currentPolicy, SystemStoreClock::wallMs)

    private val hooks = StorePlayerHooks(store, { account }, audio, playerThread, net, transport, SystemStoreClock::wallMs)

    /** The player on the [audio] engine handed in; the song cover of a live station comes from its live view. */
    val playerCore: PlayerCore = PlayerCore(audio, SystemStoreClock::wallMs, Random.Default, { ms, run -> later(ms, run) }, TEXTS, hooks) { onCover ->
        SongArtFetcher(transport, net, playerThread, ::later, onCover, {}, apiOrigin).apply { direct = deezer }
    }

    init {
        hooks.core = playerCore
        audio.listener = { e -> playerThread.execute { playerCore.onEngine(e) } }
    }

    /** What the shell plays through. */
    val player: PlaybackPort = CorePlaybackPort(playerCore, audio, hooks, playback, { account }, playerThread)

    /** Stops the player, lets its queued store writes finish, closes the catalog and the store's database. */
    override fun close() {
        playerThread.execute { playerCore.stop() }
        playerThread.shutdown()
        playerThread.awaitTermination(5, TimeUnit.SECONDS)
        net.shutdownNow()
        catalog.close()
        driver.close()
    }

    companion object {
        /** The store's file in the data folder. */
        const val DB_FILE: String = "talsatix.db"

        /** The player's reload and error lines. */
        val TEXTS: PlayerTexts = PlayerTexts("Reconnecting…", "Station unreachable", "This episode can't be played", "This chapter can't be played")
    }
}
