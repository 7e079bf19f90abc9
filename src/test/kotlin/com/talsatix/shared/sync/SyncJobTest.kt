/*
 * Runs end-to-end sync scenarios between a real AppCore and StubServer, in a temp directory that
 * holds both the app data and the stub's page files. signedIn opens a core, signs it in against
 * the stub and closes it after the block. Each scenario first seeds local changes or server state
 * through stub.sync, then calls syncNow and checks both sides. The checked sides are the writes
 * the stub recorded, the store's merged positions and queue, the player's state and the session. A
 * second AppCore in its own folder acts as another device on the same account.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.AppCore
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.signIn
import com.talsatix.shared.auth.syncNow
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.player.positionKeyOf
import com.talsatix.shared.player.queueEntryOf
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.QueueEntry
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoreClock
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.sync
import java.nio.file.Path
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SyncJobTest {
    @TempDir lateinit var dir: Path

    /**
     * use closes the core even when an assertion in the block fails, so the temp directory is
     * released between tests.
     */
    private fun signedIn(stub: StubServer, audio: StubAudioEngine = StubAudioEngine(), block: (AppCore, AccountId) -> Unit) =
        AppCore(dir.toFile(), stub.origin, audio = audio, sealer = KeychainSealer()).use { core ->
            block(core, core.signIn(stub))
        }

    private fun ep(n: Int) = PlayableItem(playableId(PlayableKind.PODCAST_EPISODE, "ep$n"), PlayableKind.PODCAST_EPISODE, "Episode $n", null,
        (parseSafeMediaUrl("https://media.example/$n.mp3") as SafeMediaUrlResult.Ok).url, ref = PlayRef(RecordKind.EPISODE, "ep$n", "pod1"))

    @Test
    fun `J5 outbox flushed, server positions and queue merged, another device's queue and speed reach the player, a revoked token signs out`() {
        // The stub serves a page from a file placed at its API path, so this directory maps to the
        // podcast page for slug "show".
        val data = dir.resolve("data/api/v2/podcasts/show").toFile().apply { mkdirs() }
        data.resolve("page.json").writeText("""{"podcast":{"id":"pod1","slug":"show","title":"Show"},"episodes":[""" +
            (1..3).joinToString(",") { """{"id":"ep$it","title":"Episode $it","audioUrl":"https://media.example/$it.mp3"}""" } + "]}")
        val audio = StubAudioEngine()
        StubServer(dir.resolve("data")).use { stub -> signedIn(stub, audio) { core, me ->
            core.store.setFavouriteStation(me, "st/1@x#y", true)
            core.store.setSubscription(me, "pod1", true)
            // Each local change becomes one outbox entry, so two entries are waiting before the
            // first sync.
            assertEquals(2L, core.store.unsentCount(me))
            // The server holds 95 seconds for ep1, which the merge below turns into 95000 ms.
            stub.sync.putPosition("EPISODE", "ep1", "pod1", 95, System.currentTimeMillis())
            stub.sync.queue = Json.parseToJsonElement(
                """{"items":[{"kind":"EPISODE","id":"ep2","parentId":"pod1","title":"Two","audioUrl":"https://media.example/ep2.mp3"}],"changedAt":5}""",
            ) as JsonObject

            assertEquals(FlushOutcome.Drained(2, emptyList()), core.syncNow().flush)
            // The writes arrive in outbox order: the station favourite first, then the
            // subscription.
            assertEquals(listOf("POST /api/v2/user/favorites/stations", "PUT /api/v2/user/podcasts/pod1/subscription"), stub.sync.writes)
            assertEquals(setOf("pod1"), stub.sync.subscriptions.keys)
            assertEquals(95_000L, core.store.positionOf(me, RecordKind.EPISODE, "ep1")!!.input.positionMs)
            assertEquals(listOf("ep2"), core.store.queue(me).map { it.id })

            // A key holding / @ # travels as one encoded path segment.
            core.store.setFavouriteStation(me, "st/1@x#y", false)
            core.syncNow()
            assertTrue(stub.sync.favouriteStations.isEmpty() && "DELETE /api/v2/user/favorites/stations/st%2F1%40x%23y" in stub.sync.writes)

            // This device plays at its show speed; another device reads its queue, then changes the queue and the speed.
            core.playback.putShowPrefs(me, "pod1", ShowPrefs(speed = 1.5f))
            core.player.play(listOf(ep(1), ep(3)), 0)
            core.syncNow()
            // A second device signs in to the same stub with its own data folder, and it sees only
            // what went through the server.
            AppCore(dir.resolve("other").toFile(), stub.origin, audio = StubAudioEngine(), sealer = KeychainSealer()).use { other ->
                other.signIn(stub)
                other.syncNow()
                // The other device decodes the queue descriptors this device pushed and gets back
                // the titles of ep(1) and ep(3).
                assertEquals(listOf("Episode 1", "Episode 3"), other.store.queue(me).map { decodePlayable(it.descriptor)?.title })
                other.playback.putShowPrefs(me, "pod1", ShowPrefs(speed = 2f))
                other.store.setQueue(me, listOf(ep(1), ep(2)).mapNotNull(::queueEntryOf))
                other.syncNow()
            }
            core.syncNow()
            // The player takes up the merged queue and speed asynchronously, so this polls up to
            // 500 times at 10 ms before asserting.
            repeat(500) { if (core.player.queue.size != 1 || audio.rate != 2f) Thread.sleep(10) }
            assertEquals(listOf("Episode 2") to 2f, core.player.queue.map { it.title } to audio.rate)
            // The remote queue ep1, ep2 shows up as Episode 1 now playing and only Episode 2 left
            // in the player's queue.
            assertEquals("Episode 1", core.player.now?.title)

            // Revoking every token the stub issued makes the next sync answer unauthorized.
            stub.sync.revoked += stub.sync.tokens.keys
            assertEquals(StopReason.UNAUTHORIZED, (core.syncNow().flush as FlushOutcome.Stopped).reason)
            // An unauthorized sync signs the session out and drops the core back to the device
            // account.
            assertEquals(SessionState.SignedOut(null), core.session.state())
            assertEquals(AccountId.DEVICE, core.account)
        } }
    }

    @Test
    fun `J42 another device's later place is kept as a conflict, prompted at the next play start, and taken`() = StubServer().use { stub ->
        signedIn(stub) { core, me ->
            val key = PositionKey(RecordKind.EPISODE, "ep1")
            // A one-hour duration keeps both the local 100 s seek and the server's 900 s place
            // inside the episode.
            core.player.play(listOf(ep(1).copy(durationMs = 3_600_000)), 0)
            core.player.seekTo(100_000)
            // This toggle pauses playback, so the local place stays near 100 s until the next play
            // start.
            core.player.toggle()
            // The server's place carries a time one minute ahead, making it the later one; the
            // sync keeps it as a conflict instead of overwriting the local place.
            stub.sync.putPosition("EPISODE", "ep1", "pod1", 900, System.currentTimeMillis() + 60_000)
            core.syncNow()
            assertEquals(900_000L, core.store.conflictOf(me, key)?.serverPositionMs)
            // The shell's callback: the record's play start builds the prompt.
            val trigger = ConflictTrigger()
            var prompt: ConflictPrompt? = null
            core.player.onPlayer = { item, playing ->
                trigger.onPlayer(positionKeyOf(item), playing)?.let { prompt = conflictPromptOf(core.store.conflictOf(me, it)!!, core.store.positionOf(me, it.kind, it.id)) }
            }
            core.player.toggle()
            // hereMs may run slightly past 100000 because playback ran briefly before the pause;
            // otherMs is the server's 900 s.
            assertTrue(prompt!!.hereMs in 100_000..102_000 && prompt!!.otherMs == 900_000L)
            core.store.resolveConflict(me, key, ConflictChoice.TAKE)
            assertEquals(900_000L, core.store.positionOf(me, RecordKind.EPISODE, "ep1")?.input?.positionMs)
            // After TAKE, seekToPlace moves the player to the taken place, so the position reads
            // at least 900000 ms.
            assertTrue(core.player.seekToPlace(key, null, prompt!!.otherMs) && core.player.positionMs() >= 900_000)
        }
    }

    @Test
    fun `outbox goes oldest first, a failure keeps every entry and backs off, a refused entry is dropped`() = StubServer().use { stub ->
        signedIn(stub) { core, me ->
            val clock = object : StoreClock {
                var now = 1_000_000L
                override fun wallMs() = now
                override fun monotonicMs() = now
            }
            // A separate engine on this clock lets the test step time past the backoff without
            // waiting.
            val engine = SyncEngine(core.store, me, core.transport, JsonSyncDecoder, clock, Random(3))
            core.store.setFavouriteStation(me, "s1", true)
            core.store.setFavouriteBook(me, "b1", true)
            core.store.setSubscription(me, "p1", true)

            stub.sync.outage = 503
            val down = engine.flush() as FlushOutcome.Stopped
            // The failed flush sent nothing, and its retry delay lands between 120 and 125
            // seconds.
            assertTrue(down.reason == StopReason.DOWN && down.sent == 0 && down.retryInMs in 120_000L..125_000L)
            assertEquals(3L, core.store.unsentCount(me))
            // Before the retry time, flush does not try at all and reports NotYet.
            assertTrue(engine.flush() is FlushOutcome.NotYet)

            stub.sync.outage = null
            // The stub refuses any write whose path contains /b1/, here with status 400.
            stub.sync.refused += "/b1/"
            // Moves the clock exactly to the retry time, so the next flush is allowed to send.
            clock.now += down.retryInMs
            // Sending goes oldest first; the refused book entry is reported and dropped, and only
            // the other 2 count as sent.
            assertEquals(FlushOutcome.Drained(2, listOf(RejectedEntry(OutboxOp.FAVOURITE_BOOK, "b1", 400))), engine.flush())
            assertEquals(
                listOf("POST /api/v2/user/favorites/stations", "POST /api/v2/audiobooks/b1/favorite", "PUT /api/v2/user/podcasts/p1/subscription"),
                stub.sync.writes,
            )
            assertEquals(0L, core.store.unsentCount(me))

            // A listening op the server is down for is held back alone: it is not counted as unsent, its hold is armed.
            core.store.putSetting(me, "sync.listening.on", "1")
            core.store.setQueue(me, listOf(QueueEntry(RecordKind.EPISODE, "e1", "{}")))
            stub.sync.outage = 503
            // With the server down, the listening queue op is held back, yet flush still reports
            // Drained with nothing sent.
            assertEquals(FlushOutcome.Drained(0, emptyList()), engine.flush())
            assertTrue(!engine.hasUnsent() && engine.heldRetryInMs()!! > 0 && core.store.unsentCount(me) == 1L)
        }
    }
}
