package com.talsatix.shared

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.auth.DeviceTokens
import com.talsatix.shared.auth.Opened
import com.talsatix.shared.auth.PendingRevokeCredentials
import com.talsatix.shared.auth.SealedDeviceTokens
import com.talsatix.shared.auth.Sealer
import com.talsatix.shared.auth.TokenRead
import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.CorePlaybackPort
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.PlayerCore
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SongArtFetcher
import com.talsatix.shared.player.StorePlayerHooks
import com.talsatix.shared.car.LocalStoreCarSource
import com.talsatix.shared.create.SubmitOutcome
import com.talsatix.shared.create.StationDraft
import com.talsatix.shared.create.submissionOutcome
import com.talsatix.shared.create.submissionRequest
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.surf.SurfWarm
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncRequest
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
import com.talsatix.shared.sync.HttpSyncTransport
import com.talsatix.shared.sync.JsonSyncDecoder
import com.talsatix.shared.sync.SyncEngine
import com.talsatix.shared.sync.SyncRunner
import java.io.File
import java.io.IOException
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
 * @param audio the device's audio output the player plays through.
 * @param sealer the OS keychain that seals the device token; without one nothing can be sealed.
 */
class AppCore(
    val dataDir: File,
    val apiOrigin: String = API_ORIGIN,
    listener: StoreListener = StoreListener { },
    audio: AudioEngine,
    sealer: Sealer = NoKeychain,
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

    /** The device token, a parked revoke and a sign-in flow, sealed by [sealer]; the account record. */
    val tokens: SealedDeviceTokens = SealedDeviceTokens(File(dataDir, "account"), sealer)

    /** The account the player records against: the device's until someone signs in. */
    @Volatile
    var account: AccountId = (tokens.read() as? TokenRead.Present)?.account ?: AccountId.DEVICE

    // The player's thread (engine events, timers, store writes) and the network calls it makes.
    private val playerThread = ScheduledThreadPoolExecutor(1) { Thread(it, "player").apply { isDaemon = true } }
        .apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    private val net = Executors.newCachedThreadPool { Thread(it, "player-net").apply { isDaemon = true } }
    private fun later(ms: Long, run: Runnable): () -> Unit =
        playerThread.schedule(run, ms, TimeUnit.MILLISECONDS).let { f -> { f.cancel(false); Unit } }

    // Token writes are account changes: the player's account follows them and sync hears of each.
    private val accountTokens = object : DeviceTokens by tokens, Credentials by tokens {
        override fun save(account: AccountId, token: DeviceToken) = tokens.save(account, token).also { accountChanged() }
        override fun clear() = tokens.clear().also { accountChanged() }
        override fun clearIfCurrent(sent: DeviceToken) = tokens.clearIfCurrent(sent).also { if (it) accountChanged() }
        override fun revoked(account: AccountId, sent: DeviceToken) = tokens.revoked(account, sent).also { accountChanged() }
    }

    private fun accountChanged() {
        account = (tokens.read() as? TokenRead.Present)?.account ?: AccountId.DEVICE
        sync.onAccountChanged()
    }

    private val loopback = URI(apiOrigin).host == "127.0.0.1"

    /** The app's API on [apiOrigin]; plain http only when the origin is 127.0.0.1. The bearer goes only on authenticated requests. */
    val transport: HttpSyncTransport = HttpSyncTransport(apiOrigin, accountTokens, loopback, HttpSyncTransport.READ_TIMEOUT_MS)

    /** Device sign-in and out; parked revokes go with the bearer being revoked. */
    val session: DeviceSession = DeviceSession(
        transport,
        HttpSyncTransport(apiOrigin, PendingRevokeCredentials(tokens), loopback, HttpSyncTransport.READ_TIMEOUT_MS),
        accountTokens,
        store,
        SystemStoreClock,
    ) { n -> ByteArray(n).also(SecureRandom()::nextBytes) }

    private val syncThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "sync").apply { isDaemon = true } }

    /** Sync runs for the signed-in account on one lane; a run refused as unauthorized checks the device. */
    val sync: SyncRunner = SyncRunner(
        ExecutorSyncLoop(syncThread),
        SystemStoreClock,
        { (tokens.read() as? TokenRead.Present)?.account },
        { SyncEngine(store, it, transport, JsonSyncDecoder, SystemStoreClock, Random.Default) },
        { session.check() },
    )

    private val hooks = StorePlayerHooks(store, { account }, audio, playerThread, net, transport, SystemStoreClock::wallMs)

    /** The player on the [audio] engine handed in; the song cover of a live station comes from its live view. */
    val playerCore: PlayerCore = PlayerCore(audio, SystemStoreClock::wallMs, Random.Default, { ms, run -> later(ms, run) }, TEXTS, hooks) { onCover ->
        SongArtFetcher(transport, net, playerThread, ::later, onCover, {}, apiOrigin)
    }

    init {
        hooks.core = playerCore
        audio.listener = { e -> playerThread.execute { playerCore.onEngine(e) } }
    }

    /** What the shell plays through. */
    val player: PlaybackPort = CorePlaybackPort(playerCore, audio, hooks, playback, { account }, playerThread)

    /** Surf's next-warm engine; its steps go to [warmTarget], the player's warm slot. */
    val surfWarm: SurfWarm = SurfWarm(SystemStoreClock)
    val warmTarget: WarmTarget = object : WarmTarget {
        override fun warm(item: PlayableItem): Boolean = player.warm(item)
        override fun release() = player.releaseWarm()
    }

    /** A track's video, looked up through the API; answers on the player thread. */
    val videos: VideoResolver = VideoResolver(transport, net, playerThread, SystemStoreClock::wallMs) {}

    /** A video session on the shell's [host] over the player's audio, timed on the loop; [handOff] opens the browser. */
    fun videoSession(host: VideoHost?, handOff: (String) -> Boolean): VideoSession = VideoSession(host, object : VideoAudio {
        override val isPlaying: Boolean get() = player.now?.playing == true
        override fun pause() { if (isPlaying) player.toggle() }
        override fun resume() { if (!isPlaying) player.toggle() }
    }, handOff, object : VideoClock {
        override fun after(ms: Long, run: () -> Unit): () -> Unit = ExecutorSyncLoop(playerThread).postDelayed(ms, run).let { c -> { c.cancel() } }
    }, { "en" }) {}

    private val signalGate = SignalGate(SystemStoreClock::wallMs)

    /** Sends a taste signal (a beat or the wave, built for the signed-in account) through the gate; null when the gate skips it. */
    fun sendSignal(request: (AccountId) -> SyncRequest): SignalOutcome? =
        if (signalGate.check(account != AccountId.DEVICE, Reachability.UNKNOWN) != null) null
        else classifySignal(transport.exchange(request(account))).also(signalGate::record)

    /** Submits a validated station draft once, keyed by the draft's key. */
    fun submitStation(draft: StationDraft): SubmitOutcome = submissionOutcome(transport.exchange(submissionRequest(draft)))

    /** The car's browse tree over the store, for [account]. */
    fun carSource(account: AccountId): LocalStoreCarSource = LocalStoreCarSource(store, account)

    /** Stops the player and the sync lane, lets queued store writes finish, and closes the store's database. */
    override fun close() {
        playerThread.execute { playerCore.stop() }
        playerThread.shutdown()
        playerThread.awaitTermination(5, TimeUnit.SECONDS)
        net.shutdownNow()
        syncThread.shutdownNow()
        syncThread.awaitTermination(5, TimeUnit.SECONDS)
        driver.close()
    }

    companion object {
        /** The store's file in the data folder. */
        const val DB_FILE: String = "talsatix.db"

        /** The player's reload and error lines. */
        val TEXTS: PlayerTexts = PlayerTexts("Reconnecting…", "Station unreachable", "This episode can't be played", "This chapter can't be played")

        /** The keychain of a host that hands none in: nothing opens and nothing can be sealed. */
        private object NoKeychain : Sealer {
            override fun open(name: String, sealed: ByteArray): Opened = Opened.Transient
            override fun seal(name: String, bytes: ByteArray): ByteArray = throw IOException("no keychain")
        }
    }
}
