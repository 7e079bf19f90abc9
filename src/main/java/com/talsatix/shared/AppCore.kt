/*
 * Builds and wires the core's parts over one SQLite file in the data folder: the store, the API
 * and source transports, the station catalog, device sign-in, sync, followed feeds and the player.
 * Several parts reach each other through lambdas, such as the store listener calling `sync` and
 * the engine listener calling `player`. Those lambdas read the property when they run, not when
 * they are declared, so declaration order matters only for direct uses. Token writes go through
 * `accountTokens`, so each sign-in or sign-out refreshes `account` and tells sync and the player.
 * Player work runs on one "player" thread, its network calls on a cached "player-net" pool, and
 * sync on its own single "sync" thread; `close` stops them in that dependency order.
 */
package com.talsatix.shared

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.catalog.CATALOG_FRESH_MS
import com.talsatix.shared.catalog.CATALOG_LOCALE
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.classifyFetch
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.stations.CatalogRunContext
import com.talsatix.shared.catalog.stations.CatalogRunReport
import com.talsatix.shared.catalog.stations.SqliteCatalogFiles
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.catalog.stations.LocalCatalog
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.PhoneFeedRefresh
import com.talsatix.shared.sources.localShowPage
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.sources.RoutedSourceTransport
import com.talsatix.shared.sources.SourcePolicy
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.auth.DeviceTokens
import com.talsatix.shared.auth.PendingRevokeCredentials
import com.talsatix.shared.auth.SealedDeviceTokens
import com.talsatix.shared.auth.Sealer
import com.talsatix.shared.auth.TokenRead
import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.CorePlaybackPort
import com.talsatix.shared.player.PlayerCore
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SPEED_SETTING_KEY
import com.talsatix.shared.player.parseSpeed
import com.talsatix.shared.player.SongArtFetcher
import com.talsatix.shared.player.songart.SongArtCache
import com.talsatix.shared.player.SoundPrefs
import com.talsatix.shared.player.StoreAutoUpNext
import com.talsatix.shared.player.StorePlayerHooks
import com.talsatix.shared.car.CarScreenPut
import com.talsatix.shared.car.LocalStoreCarSource
import com.talsatix.shared.create.SubmitOutcome
import com.talsatix.shared.download.AUTO_COUNT_DEFAULT
import com.talsatix.shared.download.AUTO_SETTING_CHECKED
import com.talsatix.shared.download.AUTO_SETTING_COUNT
import com.talsatix.shared.download.AUTO_SETTING_OUTAGE
import com.talsatix.shared.download.AfterListen
import com.talsatix.shared.download.afterListenTargets
import com.talsatix.shared.download.checkDue
import com.talsatix.shared.download.AutoPlan
import com.talsatix.shared.download.DESKTOP_AUTO_CAP
import com.talsatix.shared.download.runAutoDownload
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.create.StationDraft
import com.talsatix.shared.create.submissionOutcome
import com.talsatix.shared.create.submissionRequest
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.surf.SurfWarm
import com.talsatix.shared.sync.ConnectionMonitor
import com.talsatix.shared.sync.ObservedTransport
import com.talsatix.shared.sync.SyncUserAgent
import com.talsatix.shared.taste.SignalGate
import com.talsatix.shared.taste.SignalOutcome
import com.talsatix.shared.taste.classifySignal
import com.talsatix.shared.surf.WarmTarget
import com.talsatix.shared.sync.ExecutorSyncLoop
import com.talsatix.shared.video.VideoAudio
import com.talsatix.shared.video.VideoClock
import com.talsatix.shared.video.VideoHost
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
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
import com.talsatix.shared.sync.JsonSyncDecoder
import com.talsatix.shared.sync.ListeningApply
import com.talsatix.shared.sync.SyncEngine
import com.talsatix.shared.sync.SyncRunner
import java.io.File
import java.net.URI
import java.security.SecureRandom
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
 * @param sealer the OS keychain that seals the device token.
 */
class AppCore(
    val dataDir: File,
    val apiOrigin: String = API_ORIGIN,
    listener: StoreListener = StoreListener { },
    val catalogOrigin: String = CATALOG_ORIGIN,
    allowLoopback: Boolean = false,
    sourceHosts: Map<String, String> = emptyMap(),
    audio: AudioEngine,
    sealer: Sealer,
) : AutoCloseable {
    // The schema is created on a new file, or migrated from the file's user_version.
    private val driver = JdbcSqliteDriver(
        "jdbc:sqlite:" + File(dataDir.apply { mkdirs() }, DB_FILE).path,
        Properties(),
        TalsaTixDatabase.Schema,
    )

    /** The on-device store. */
    val store: LocalStore = LocalStore(driver, SystemStoreClock, JdbcDiskFullProbe, Random.Default, listener = StoreListener { listener.changed(); sync.onStoreChanged() })

    /** The store as the player reads and writes it. */
    val playback: PlaybackStore = store.asPlaybackStore()

    /** The transport of fetches outside the app's API (station catalog, feeds, Radio Browser, Deezer). */
    val sourceTransport: SourceTransport =
        RoutedSourceTransport(HttpSourceTransport(SourceUserAgent.build(null, "Linux"), allowLoopback), sourceHosts)

    /** The offline station catalog, kept in the data folder's `catalog` folder, on while the source policy leaves it on. */
    val catalog: StationCatalogService = StationCatalogService(
        SqliteCatalogFiles(File(dataDir, "catalog")), sourceTransport, { followed.catalogEnabled() }, SystemStoreClock::wallMs, catalogOrigin,
        CatalogRunContext.DESKTOP_DELTA_INTERVAL_MS,
    )

    /** One catalog run; the reader is then published so `LocalCatalog.reader` reads it. */
    fun runCatalog(manual: Boolean = false): CatalogRunReport = catalog.run(manual).also { catalog.publish() }

    // When the last fetch found the server down; needsRefresh waits 30 s after it.
    @Volatile private var lastDownAtMs: Long? = null

    /**
     * A screen's body: the cached copy under [screen] while fresh, else [transport]'s (the API's)
     * answer to [request] (sent with the cached ETag), kept with putScreen. A 304 keeps the cached copy fresh;
     * when the server is down or refuses, the cached copy, if any, is served.
     */
    fun fetch(request: SyncRequest, screen: String, freshMs: Long = CATALOG_FRESH_MS, transport: SyncTransport = this.transport): String? {
        // Screens are cached per account, screen key and CATALOG_LOCALE, so the same screen
        // fetched for two accounts is kept twice.
        val account = request.account
        val stored = store.readScreen(account, screen, CATALOG_LOCALE)
        val now = SystemStoreClock.wallMs()
        // When no refresh is due, the stored body is returned with no network call; with nothing
        // stored and no refresh due, that is null.
        if (!needsRefresh(stored, now, lastDownAtMs, freshMs)) return stored?.body
        // The ETag goes out as ifNoneMatch only when the cached copy has one, so a 304 can only
        // answer a request that named a cached version.
        val answer = transport.exchange(if (stored?.etag != null) request.copy(ifNoneMatch = stored.etag) else request)
        return when (classifyFetch(answer)) {
            // A full answer replaces the cached copy, together with the ETag the server sent with
            // it.
            FetchOutcome.OK -> (answer as SyncAnswer.Http).body.also { store.putScreen(account, screen, CATALOG_LOCALE, answer.etag, it) }
            // With nothing cached, a 304 yields null and writes nothing.
            FetchOutcome.NOT_MODIFIED -> stored?.body?.also { store.putScreen(account, screen, CATALOG_LOCALE, stored.etag, it) }
            // Records when the server was seen down, so needsRefresh skips the network for a while
            // after; the cached body, or null, is still returned.
            FetchOutcome.DOWN -> stored?.body.also { lastDownAtMs = now }
            // A refusal serves the cached body but leaves lastDownAtMs alone, so the next call may
            // try the server again at once.
            FetchOutcome.REFUSED -> stored?.body
        }
    }

    /** The device token, a parked revoke and a sign-in flow, sealed by [sealer]; the account record. */
    val tokens: SealedDeviceTokens = SealedDeviceTokens(File(dataDir, "account"), sealer)

    /** The account the player records against: the device's until someone signs in. */
    @Volatile
    var account: AccountId = (tokens.read() as? TokenRead.Present)?.account ?: AccountId.DEVICE

    // The player's thread (engine events, timers, store writes) and the network calls it makes.
    private val playerThread = ScheduledThreadPoolExecutor(1) { Thread(it, "player").apply { isDaemon = true } }
        .apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    // Daemon threads, so a pending network call does not keep the process alive once main returns.
    private val net = Executors.newCachedThreadPool { Thread(it, "player-net").apply { isDaemon = true } }
    // Returns a cancel function for the scheduled task; cancel(false) drops a task that has not
    // started but never interrupts one already running.
    private fun later(ms: Long, run: Runnable): () -> Unit =
        playerThread.schedule(run, ms, TimeUnit.MILLISECONDS).let { f -> { f.cancel(false); Unit } }

    // Token writes are account changes: the player's account follows them and sync hears of each.
    private val accountTokens = object : DeviceTokens by tokens, Credentials by tokens {
        // Each override first writes through `tokens`, then runs accountChanged, so the account is
        // re-read only after the write has finished.
        override fun save(account: AccountId, token: DeviceToken) = tokens.save(account, token).also { accountChanged() }
        override fun clear() = tokens.clear().also { accountChanged() }
        // Only a clear that actually happened (true) counts as an account change; a stale token
        // leaves the account as it was.
        override fun clearIfCurrent(sent: DeviceToken) = tokens.clearIfCurrent(sent).also { if (it) accountChanged() }
        override fun revoked(account: AccountId, sent: DeviceToken) = tokens.revoked(account, sent).also { accountChanged() }
    }

    // Runs on whichever thread wrote the token. It reads the account back from the token file
    // rather than trusting the written value, and falls back to the device account when no token
    // is present.
    private fun accountChanged() {
        account = (tokens.read() as? TokenRead.Present)?.account ?: AccountId.DEVICE
        sync.onAccountChanged()
        player.accountChanged()
    }

    private val loopback = URI(apiOrigin).host == "127.0.0.1"
    private val apiAgent = SyncUserAgent.build(null, "Linux")

    /** The API's reachability, each of [transport]'s answers folded into it. */
    val connection: ConnectionMonitor = ConnectionMonitor(SystemStoreClock)

    /** The app's API on [apiOrigin]; plain http only when the origin is 127.0.0.1. The bearer goes only on authenticated requests. */
    val transport: SyncTransport = ObservedTransport(
        HttpSyncTransport(apiOrigin, accountTokens, loopback, HttpSyncTransport.READ_TIMEOUT_MS, apiAgent), connection)

    /** Device sign-in and out; parked revokes go with the bearer being revoked. */
    val session: DeviceSession = DeviceSession(
        transport,
        HttpSyncTransport(apiOrigin, PendingRevokeCredentials(tokens), loopback, HttpSyncTransport.READ_TIMEOUT_MS, apiAgent),
        accountTokens,
        store,
        SystemStoreClock,
    ) { n -> ByteArray(n).also(SecureRandom()::nextBytes) }

    // Sync gets its own thread, so a slow sync never blocks the player thread; close interrupts it
    // with shutdownNow.
    private val syncThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "sync").apply { isDaemon = true } }

    /** Sync runs for the signed-in account on one lane; a run refused as unauthorized checks the device; its listening changes reach the player and the screens. */
    val sync: SyncRunner = SyncRunner(
        ExecutorSyncLoop(syncThread),
        SystemStoreClock,
        { (tokens.read() as? TokenRead.Present)?.account },
        { SyncEngine(store, it, transport, JsonSyncDecoder, SystemStoreClock, Random.Default) },
        { session.check() },
        onListening = ListeningApply({ listener.changed() }, { player.showPrefsChanged() }, { player.adoptStored() })::apply,
    )

    /** Followed podcast feeds, personal feeds, the source policy and station promotion, for the signed-in account. */
    val followed: FollowedSource = FollowedSource(
        { store }, { account }, transport, sourceTransport, SystemStoreClock::wallMs, stationReader = { LocalCatalog.reader },
    ) { feed -> localShowPage(feed, store.newestSourceEpisodes(feed.show_id))?.let { page -> // new episodes of a TOP show go to Up Next
        player.queueNew(feed.show_id, page.episodes.mapNotNull { episodePlayable(page.show.podcast, it, SystemStoreClock.wallMs()) })
    } }

    /** The feed refresh a shell runs on launch, in the foreground or the background: one run per half hour. */
    val feedRefresh: PhoneFeedRefresh = PhoneFeedRefresh.over(followed, { store }, SystemStoreClock::wallMs)

    /** Radio Browser station search and stream recovery, its answers cached in the store. */
    val radioBrowser: RadioBrowserSource = RadioBrowserSource(
        { store }, sourceTransport, { followed.currentPolicy() ?: SourcePolicy(0L) }, SystemStoreClock::wallMs,
        reader = { LocalCatalog.reader },
    )

    /** Song covers looked up on Deezer, handed to the song art fetcher. */
    val deezer: DeezerDirect = DeezerDirect(sourceTransport, followed::currentPolicy, SystemStoreClock::wallMs)

    // Auto up next over the store, beside the player's playlist.
    private val autoUpNext: StoreAutoUpNext = StoreAutoUpNext(store, { account }, SystemStoreClock::wallMs, { hooks.items }, { playerCore.current()?.id })
    // `autoUpNext`, declared above, reads `hooks.items` through a lambda, so that read happens
    // only when suggestions are asked for, after both are built.
    private val hooks: StorePlayerHooks = StorePlayerHooks(store, { account }, audio, playerThread, net, transport, SystemStoreClock::wallMs,
        radioBrowser::recover, autoNext = { autoUpNext.suggestions().firstOrNull() }, onPlaying = sync::playing)

    /** The player on the [audio] engine handed in; the song cover of a live station comes from its live view. */
    val playerCore: PlayerCore = PlayerCore(audio, SystemStoreClock::wallMs, Random.Default, { ms, run -> later(ms, run) }, TEXTS, hooks) { onCover ->
        SongArtFetcher(transport, net, playerThread, ::later, onCover, {}, apiOrigin).apply { direct = deezer; cache = SongArtCache(SystemStoreClock::wallMs) }
    }

    // Runs after playerCore is built and before `player` is. hooks.core must be set before any
    // engine event arrives. The engine listener moves each event onto the player thread and then
    // calls player.told(), so events reach the core in order on one thread. The stored speed is a
    // device-wide setting, not a per-account one.
    init {
        hooks.core = playerCore
        playerCore.storedSpeed = parseSpeed(playback.setting(AccountId.DEVICE, SPEED_SETTING_KEY))
        audio.listener = { e -> playerThread.execute { playerCore.onEngine(e); player.told() } }
        store.onEpisodeCompleted = { _, _ -> afterListen() } // a completed episode's download goes while after-listen is on
    }

    /** What the shell plays through. */
    val player: CorePlaybackPort = CorePlaybackPort(playerCore, audio, hooks, playback, { account }, playerThread, autoUpNext)

    /** The sound aids the host's audio applies to what plays now: the stored settings with its show's own. */
    fun sound(): SoundPrefs = hooks.soundOf(player.nowItem())

    /** Surf's next-warm engine; its steps go to [warmTarget], the player's warm slot. */
    val surfWarm: SurfWarm = SurfWarm(SystemStoreClock)
    // Surf's warm steps go through the player port, so they run on the player thread like every
    // other command.
    val warmTarget: WarmTarget = object : WarmTarget {
        override fun warm(item: PlayableItem): Boolean = player.warm(item)
        override fun release() = player.releaseWarm()
    }

    /** A track's video, looked up through the API; answers on the player thread. */
    val videos: VideoResolver = VideoResolver(transport, net, playerThread, SystemStoreClock::wallMs) {}

    /** A video session on the shell's [host] over the player's audio, timed on the loop; [handOff] opens the browser. */
    fun videoSession(host: VideoHost?, handOff: (String) -> Boolean): VideoSession = VideoSession(host, object : VideoAudio {
        // Playing means the port's now-state says so; with nothing loaded it is false.
        override val isPlaying: Boolean get() = player.now?.playing == true
        // pause and resume toggle only when the state differs, so calling either one twice does
        // not flip playback back.
        override fun pause() { if (isPlaying) player.toggle() }
        override fun resume() { if (!isPlaying) player.toggle() }
    }, handOff, object : VideoClock {
        // Each delay is posted to the player thread through a fresh ExecutorSyncLoop, and the
        // returned function cancels that one post.
        override fun after(ms: Long, run: () -> Unit): () -> Unit = ExecutorSyncLoop(playerThread).postDelayed(ms, run).let { c -> { c.cancel() } }
    }, { "en" }) {}

    // The gate is checked before each taste signal and records every classified outcome; it is
    // built once, so its records persist across calls.
    private val signalGate = SignalGate(SystemStoreClock::wallMs)

    /** Sends a taste signal (a beat or the wave, built for the signed-in account) through the gate; null when the gate skips it. */
    fun sendSignal(request: (AccountId) -> SyncRequest): SignalOutcome? =
        if (signalGate.check(account != AccountId.DEVICE, connection.getState().reachability) != null) null
        else classifySignal(transport.exchange(request(account))).also(signalGate::record)

    /** Submits a validated station draft once, keyed by the draft's key. */
    fun submitStation(draft: StationDraft): SubmitOutcome = submissionOutcome(transport.exchange(submissionRequest(draft)))

    /**
     * One auto-download pass over [shows] (show id, slug) for the account, pages read as the followed source serves them,
     * when a feed check is due by the marks of the last check and outage, which it sets; null when not due or on an outage.
     * [count] defaults to the `autodl.count` setting; the desktop's cap is fixed.
     */
    fun autoDownload(
        shows: List<Pair<String, String>>,
        count: Int = store.setting(AccountId.DEVICE, AUTO_SETTING_COUNT)?.toIntOrNull() ?: AUTO_COUNT_DEFAULT,
        capBytes: Long = DESKTOP_AUTO_CAP,
    ): AutoPlan? {
        // A single `now` is used both for the due check and for the mark written afterwards, so
        // the two agree.
        val now = SystemStoreClock.wallMs()
        fun mark(key: String) = store.setting(AccountId.DEVICE, key)?.toLongOrNull()
        // A mark that is absent or not a number reads as null and is passed to checkDue as such.
        if (!checkDue(mark(AUTO_SETTING_CHECKED), mark(AUTO_SETTING_OUTAGE), now)) return null
        // The pass receives the folder's usable space and the playing media id. Its result picks
        // the mark: null writes the outage mark, and any plan writes the checked mark, both with
        // `now`.
        return runAutoDownload(store, account, shows, followed.pageFetch(showFetchOf(transport, apiOrigin)), now,
            count, capBytes, dataDir.usableSpace, player.now?.mediaId)
            .also { store.putSetting(AccountId.DEVICE, if (it == null) AUTO_SETTING_OUTAGE else AUTO_SETTING_CHECKED, now.toString(), false) }
    }

    /** Removes the account's downloads that after-listen frees (completed episodes, not the one playing) while it is on; their ids. */
    fun afterListen(): List<String> {
        // Runs from store.onEpisodeCompleted as well as on demand. The account's download rows are
        // read first, so completedEpisodes is asked only about ids that have a download.
        val rows = store.downloads(account)
        return afterListenTargets(AfterListen.isOn(store.setting(account, AfterListen.KEY)),
            store.completedEpisodes(account, rows.map { it.item.id }), rows, player.now?.mediaId).also { store.removeDownloads(account, it) }
    }

    /** The car's browse tree over the store, for [account]. */
    fun carSource(account: AccountId): LocalStoreCarSource = LocalStoreCarSource(store, account)

    /** The car's fetch: the screen fetch, each body kept under its request's path; the car's deadline is the transport's own. */
    val carFetch: (SyncRequest, Long) -> String? = { r, _ -> fetch(r, r.path) }

    /** The car's put: a screen its fetchers hand back, kept where [LocalStoreCarSource] reads it (the device account, locale `*`). */
    val carPut: (CarScreenPut) -> Unit = { store.putScreen(AccountId.DEVICE, it.key, "*", null, it.body) }

    /** Stops the player and the sync lane, lets queued store writes finish, closes the catalog and the store's database. */
    override fun close() {
        // The player.stop call blocks until the player thread has run it.
        player.stop() // waited for, so the listen it ends is written before the thread stops
        // The network calls end first: their answers land on the player thread.
        net.shutdownNow()
        // Waits at most 5 s; on a timeout, closing carries on regardless.
        net.awaitTermination(5, TimeUnit.SECONDS)
        // shutdown rather than shutdownNow lets queued store writes run, while delayed tasks are
        // dropped because executeExistingDelayedTasksAfterShutdownPolicy is false.
        playerThread.shutdown()
        playerThread.awaitTermination(5, TimeUnit.SECONDS)
        // The catalog closes after the player thread has stopped.
        catalog.close()
        // shutdownNow interrupts a sync run that is in progress instead of waiting for it.
        syncThread.shutdownNow()
        syncThread.awaitTermination(5, TimeUnit.SECONDS)
        // The database closes last, after every thread that writes to it has stopped or timed out.
        driver.close()
    }

    // Names shared by the core and its shell.
    companion object {
        /** The store's file in the data folder. */
        const val DB_FILE: String = "talsatix.db"

        /** The player's reload and error lines. */
        val TEXTS: PlayerTexts = PlayerTexts("Reconnecting…", "Station unreachable", "This episode can't be played", "This chapter can't be played")
    }
}
