package com.talsatix.shared

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.CorePlaybackPort
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.PlayerCore
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SongArtFetcher
import com.talsatix.shared.player.SoundPrefs
import com.talsatix.shared.player.StoreAutoUpNext
import com.talsatix.shared.player.StorePlayerHooks
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.JdbcDiskFullProbe
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PlaybackStore
import com.talsatix.shared.store.StoreListener
import com.talsatix.shared.store.SystemStoreClock
import com.talsatix.shared.store.asPlaybackStore
import com.talsatix.shared.store.db.TalsaTixDatabase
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
 * @param audio the device's audio output the player plays through.
 */
class AppCore(
    val dataDir: File,
    val apiOrigin: String = API_ORIGIN,
    listener: StoreListener = StoreListener { },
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

    // Auto up next over the store, beside the player's playlist.
    private val autoUpNext: StoreAutoUpNext = StoreAutoUpNext(store, { account }, SystemStoreClock::wallMs, { hooks.items }, { playerCore.current()?.id })
    private val hooks: StorePlayerHooks = StorePlayerHooks(store, { account }, audio, playerThread, net, transport, SystemStoreClock::wallMs,
        autoNext = { autoUpNext.suggestions().firstOrNull() })

    /** The player on the [audio] engine handed in; the song cover of a live station comes from its live view. */
    val playerCore: PlayerCore = PlayerCore(audio, SystemStoreClock::wallMs, Random.Default, { ms, run -> later(ms, run) }, TEXTS, hooks) { onCover ->
        SongArtFetcher(transport, net, playerThread, ::later, onCover, {}, apiOrigin)
    }

    init {
        hooks.core = playerCore
        audio.listener = { e -> playerThread.execute { playerCore.onEngine(e) } }
    }

    /** What the shell plays through. */
    val player: PlaybackPort = CorePlaybackPort(playerCore, audio, hooks, playback, { account }, playerThread, autoUpNext)

    /** The sound aids the host's audio applies to what plays now: the stored settings with its show's own. */
    fun sound(): SoundPrefs = hooks.soundOf(player.nowItem())

    /** Stops the player, lets its queued store writes finish, and closes the store's database. */
    override fun close() {
        playerThread.execute { playerCore.stop() }
        playerThread.shutdown()
        playerThread.awaitTermination(5, TimeUnit.SECONDS)
        net.shutdownNow()
        driver.close()
    }

    companion object {
        /** The store's file in the data folder. */
        const val DB_FILE: String = "talsatix.db"

        /** The player's reload and error lines. */
        val TEXTS: PlayerTexts = PlayerTexts("Reconnecting…", "Station unreachable", "This episode can't be played", "This chapter can't be played")
    }
}
