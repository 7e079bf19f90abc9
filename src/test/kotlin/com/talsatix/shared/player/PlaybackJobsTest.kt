/*
 * Drives AppCore end to end through its player, using a StubAudioEngine and, where the server
 * matters, a StubServer, with each test on its own temp directory. A test acts through core.player
 * and then reads back what the store, the engine's opened, failing and rate fields, or the
 * server's seen log show. Several tests close the core and open another on the same directory to
 * see what was kept. Some effects arrive later, so those checks poll through waitFor, and the url,
 * episode and station helpers build every item played.
 */
package com.talsatix.shared.player

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.library.LatestSlice
import com.talsatix.shared.library.putLatest
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.queueNewSeenKey
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.sources.RefreshTrigger
import com.talsatix.stubs.STUB_FEED_HOST
import com.talsatix.stubs.connect
import com.talsatix.stubs.sourceHosts
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.player
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PlaybackJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Casting to Ok makes a rejected URL fail the test; the href built here is the same string the
     * engine's failing map is keyed by and its opened list records.
     */
    private fun url(name: String) = (parseSafeMediaUrl("http://127.0.0.1:9/$name") as SafeMediaUrlResult.Ok).url
    /**
     * Episode n has id e$n under parent p1, with slugs show and ep-n that form the page path
     * checked in J6, and lasts 3_600_000 ms, the length J15's end skip counts back from.
     */
    private fun episode(n: Int) = PlayableItem(
        playableId(PlayableKind.PODCAST_EPISODE, "e$n"), PlayableKind.PODCAST_EPISODE, "Episode $n", "Show",
        url("e$n.mp3"), ref = PlayRef(RecordKind.EPISODE, "e$n", "p1", podcastSlug = "show", episodeSlug = "ep-$n"),
        durationMs = 3_600_000,
    )
    /**
     * A radio item with no subtitle and no duration given; its id part st1 is the key of the
     * server's onAir table in J8.
     */
    private val station = PlayableItem(playableId(PlayableKind.RADIO, "st1"), PlayableKind.RADIO, "Jazz FM", null, url("live"))

    /**
     * Polls every 20 ms for up to 10 s, then asserts once more, so a condition still false at the
     * deadline fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    @Test
    fun `J6 a queue plays, seeks and skips, positions and speed persist across a restart, failures are retried or reported`() {
        val audio = StubAudioEngine()
        StubServer().use { server ->
            AppCore(dir, server.origin, audio = audio, sealer = KeychainSealer()).use { core ->
                val p = core.player
                // A live station that fails is retried (the first retry waits about 1 s).
                audio.failing["http://127.0.0.1:9/live"] = StreamErrorFacts(false, null, false, false, false, true)
                p.play(listOf(station), 0)
                waitFor { audio.opened.count { it.endsWith("/live") } >= 2 }
                p.play(listOf(episode(1), episode(2)), 0)
                assertEquals(true, p.now?.playing)
                waitFor { "GET /api/v2/podcasts/show/episodes/ep-1/page" in server.seen } // a source never resolved is refreshed as it starts
                // At 600 s and speed 1.5 a forward skip follows; the check only needs the skip to
                // move at least 30 s, so 630_000 is its floor.
                p.seekTo(600_000)
                p.setSpeed(1.5f)
                p.skip(SkipDir.FORWARD)
                assertTrue(p.positionMs() >= 630_000)
                p.toggle()
                assertEquals(false, p.now?.playing)
            }
            val audio2 = StubAudioEngine()
            // Reopened: the last episode is shown paused with its queue; the first play resumes it at the stored place, then at a seeked one.
            for (seek in listOf(null, 420_000L)) AppCore(dir, server.origin, audio = audio2, sealer = KeychainSealer()).use { core ->
                val stored = core.playback.positionOf(AccountId.DEVICE, RecordKind.EPISODE, "e1")!!.input.positionMs
                assertEquals(listOf(true, false, "Episode 1", listOf("Episode 2")), listOf(core.player.continuePill, core.player.now?.playing,
                    core.player.now?.title, core.player.queue.map { it.title }))
                seek?.let { core.player.seekTo(it) }
                core.player.toggle()
                assertEquals(false, core.player.continuePill)
                // Allows up to 2 s of drift: with seek 420_000 the position must lie in
                // 420_000..422_000.
                assertTrue(core.player.positionMs() - (seek ?: stored) in 0..2_000)
                // The 600 s seek plus a skip of at least 30 s, with room for a little play before
                // the pause.
                if (seek == null) { assertTrue(stored in 630_000..640_000); return@use }
                assertEquals(1.5f to 1.5f, audio2.rate to core.player.now?.speed) // the speed survives the restart
                // An episode the server cannot refresh gives up and is reported.
                audio2.failing["http://127.0.0.1:9/e2.mp3"] = StreamErrorFacts(false, 404, false, false, false, false)
                // Index 0 is the playing item, so 1 is Episode 2, whose source now answers 404.
                core.player.playAt(1)
                waitFor { "POST /api/v2/playback-failures" in server.seen }
                // A station listened to, then stopped: the listen is tallied at the stop.
                core.player.play(listOf(station.copy(source = url("live-ok"))), 0)
                // Just over a second, so one whole second is counted at the stop.
                Thread.sleep(1_100)
                core.player.stop()
                // singleOrNull needs exactly one tally row; it reads 1 s here and 2 s after the
                // next listen, so a new listen adds to the same row.
                waitFor { core.store.tallies(AccountId.DEVICE).singleOrNull()?.listenSeconds == 1L }
                // Played again after the stop: a new listen, tallied at its own stop.
                core.player.toggle()
                Thread.sleep(1_100)
                core.player.stop()
                waitFor { core.store.tallies(AccountId.DEVICE).singleOrNull()?.listenSeconds == 2L }
            }
        }
    }

    @Test
    fun `J7 enqueue, play now, move and remove edit Up Next, a book's chapter brings the book's rest ahead of it, unsaved`() {
        val chapters = (1..4).map {
            PlayableItem(playableId(PlayableKind.AUDIOBOOK_CHAPTER, "b1", "c$it"), PlayableKind.AUDIOBOOK_CHAPTER, "Chapter $it", "Book",
                url("c$it.mp3"), ref = PlayRef(RecordKind.CHAPTER, "c$it", "b1", it.toLong(), bookSlug = "book"))
        }
        val audio = StubAudioEngine()
        AppCore(dir, audio = audio, sealer = KeychainSealer()).use { core ->
            val p = core.player
            p.play(listOf(episode(1)), 0)
            var result: EnqueueResult? = null
            // Only this enqueue records its outcome; the NEXT one below passes an empty callback,
            // so result keeps this one's value.
            p.enqueue(episode(2), QueueWhere.END) { result = it }
            p.enqueue(episode(3), QueueWhere.NEXT) {}
            assertEquals(EnqueueResult.OK, result)
            // NEXT goes to the front of Up Next and END to the back.
            assertEquals(listOf("Episode 3", "Episode 2"), p.queue.map { it.title })
            // As the results show, move and removeAt count the playing item as index 0: move(1, 2)
            // swaps the two queued episodes and removeAt(2) drops Episode 3.
            p.move(1, 2)
            assertEquals(listOf("Episode 2", "Episode 3"), p.queue.map { it.title })
            p.removeAt(2)
            p.playNow(episode(4))
            assertEquals("Episode 4", p.now?.title)
            // The departing, unfinished episode is requeued behind the new one.
            assertEquals(listOf("Episode 1", "Episode 2"), p.queue.map { it.title })
            p.enqueue(episode(4), QueueWhere.END) { result = it }
            assertEquals(EnqueueResult.CURRENT, result)
            // A book's chapter 2 played from its page: the book's rest goes ahead of Up Next, and is not saved as the user's.
            p.play(chapters, 1)
            assertEquals(listOf("Chapter 3", "Chapter 4", "Episode 1", "Episode 2"), p.queue.map { it.title })
            assertEquals(setOf(chapters[2].id, chapters[3].id) to "book", p.contextIds() to p.contextBookSlug)
            // Each saved row's descriptor is decoded, and rows that decode to null are dropped;
            // chapters 3 and 4 are absent.
            assertEquals(listOf("Chapter 2", "Episode 1", "Episode 2"), core.store.queue(AccountId.DEVICE).mapNotNull { decodePlayable(it.descriptor)?.title })
            // Chapter 2 ends and chapter 3 plays: it leaves the book's rest and is saved.
            audio.end()
            assertEquals("Chapter 3", p.now?.title)
        }
        // Restored after a restart, the rest is back behind the chapter that played, still the book's; dropContext drops it.
        AppCore(dir, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
            val p = core.player
            assertEquals("Chapter 3" to listOf("Chapter 4", "Episode 1", "Episode 2"), p.now?.title to p.queue.map { it.title })
            p.toggle()
            // After toggling, only Chapter 4 is still context, while the saved queue keeps Chapter
            // 2 and Chapter 3 ahead of the user's episodes.
            assertEquals(setOf(chapters[3].id) to listOf("Chapter 2", "Chapter 3", "Episode 1", "Episode 2"),
                p.contextIds() to core.store.queue(AccountId.DEVICE).mapNotNull { decodePlayable(it.descriptor)?.title })
            p.dropContext()
            assertEquals(listOf("Episode 1", "Episode 2") to emptySet<String>(), p.queue.map { it.title } to p.contextIds())
        }
    }

    @Test
    fun `J7 auto up next picks the followed show's next episode when the queue ends`() {
        val audio = StubAudioEngine()
        AppCore(dir, audio = audio, sealer = KeychainSealer()).use { core ->
            val now = System.currentTimeMillis()
            // p1 is episode(1)'s parent, so following it makes its latest episodes candidates.
            core.store.setSubscription(AccountId.DEVICE, "p1", true)
            val e2 = CatalogEpisode("e2", "ep-2", "Episode 2", "http://127.0.0.1:9/e2.mp3", publishedAt = java.time.Instant.ofEpochMilli(now).toString())
            core.store.putLatest(AccountId.DEVICE, listOf(LatestSlice(CatalogPodcast("p1", "show", "Show"), listOf(e2))), setOf("p1"), now)
            core.player.autoUpNext!!.on = true
            core.player.play(listOf(episode(1)), 0)
            // Episode 1 ends with nothing queued, which is the moment auto Up Next picks.
            audio.end()
            assertEquals("Episode 2" to true, core.player.now?.title to core.player.now?.playing)
            // The auto item is the tail, not saved as the user's.
            assertEquals(listOf("e1"), core.store.queue(AccountId.DEVICE).mapNotNull { decodePlayable(it.descriptor)?.ref?.id })
        }
    }

    @Test
    fun `J7 a TOP show's episodes its ledger has not seen go to the top of Up Next after its feed refresh`() {
        val data = File(dir, "data").apply { File(this, "feeds").mkdirs(); File(this, "api/v2/user/podcasts").mkdirs() }
        // Two items with guids g1 and g2; the weekday list is indexed by item number, so its first
        // entry is unused.
        File(data, "feeds/daily.xml").writeText("<rss><channel><title>Daily</title>" + listOf(1, 2).joinToString("") {
            "<item><title>Ep $it</title><guid>g$it</guid><pubDate>${listOf("", "Mon", "Tue")[it]}, 0$it Jan 2024 10:00:00 GMT</pubDate>" +
                "<enclosure url=\"https://cdn.example.com/$it.mp3\" type=\"audio/mpeg\"/></item>" } + "</channel></rss>")
        File(data, "api/v2/user/podcasts/feeds.json").writeText("""{"feeds":[{"id":"pod-daily","slug":"daily","title":"Daily","feedUrl":"http://$STUB_FEED_HOST/feeds/daily.xml"}]}""")
        StubServer(data.toPath()).use { stub ->
            AppCore(File(dir, "app"), stub.origin, allowLoopback = true, sourceHosts = stub.sourceHosts, audio = StubAudioEngine(), sealer = KeychainSealer()).use { core ->
                val (code, state) = stub.connect(core.session.begin("Test box", "en")!!)
                val me = (core.session.complete(code, state) as SignInResult.SignedIn).account.account
                core.playback.putShowPrefs(me, "pod-daily", ShowPrefs(newEpisodes = NewEpisodes.TOP))
                // The ledger already holds g1's episode id, so only g2 is unseen.
                core.store.putSetting(me, queueNewSeenKey("pod-daily"), encodeSeen(listOf(playableId(PlayableKind.PODCAST_EPISODE, "ep-daily-g1"))))
                core.player.play(listOf(episode(1), episode(2)), 0)
                core.feedRefresh.run(RefreshTrigger.LAUNCH, 60_000)
                // Ep 1 is left out because its id was in the ledger.
                assertEquals(listOf("Ep 2", "Episode 2"), core.player.queue.map { it.title })
            }
        }
    }

    @Test
    fun `J15 J10 a show's intro and end skips, speed and sound are applied to its episodes`() {
        val audio = StubAudioEngine()
        AppCore(dir, audio = audio, sealer = KeychainSealer()).use { core ->
            core.playback.putShowPrefs(AccountId.DEVICE, "p1", ShowPrefs(skipIntroS = 30, skipEndS = 60, speed = 1.5f, voiceBoost = true))
            core.playback.putSetting(AccountId.DEVICE, SOUND_EVEN_SETTING, "1")
            core.player.play(listOf(episode(1), episode(2)), 0)
            // Playback starts past the 30 s intro; 5 s of slack covers play before the read.
            assertTrue(core.player.positionMs() in 30_000..35_000)
            assertEquals(1.5f to 1.5f, audio.rate to core.player.now?.speed)
            assertEquals(SoundPrefs(false, true, true, false, false), core.sound())
            // 3_545_000 is past 3_600_000 minus the 60 s end skip, 3_540_000, so the player moves
            // on to Episode 2.
            core.player.seekTo(3_545_000)
            waitFor { core.player.now?.title == "Episode 2" }
        }
    }

    @Test
    fun `J8 a live title is judged and its cover taken from the station's live view, else from Deezer`() {
        val audio = StubAudioEngine()
        StubServer().use { server ->
            server.player.onAir["st1"] = Triple("Feeling Good", "Nina Simone", "https://127.0.0.1/art/fg.jpg")
            val cover = "https://cdn-images.dzcdn.net/images/cover/sw/1000x1000.jpg"
            // Keyed by artist and title; the live view has no entry for So What.
            server.player.deezer["Miles Davis" to "So What"] = cover
            AppCore(dir, server.origin, allowLoopback = true, sourceHosts = server.sourceHosts, audio = audio, sealer = KeychainSealer()).use { core ->
                core.followed.refreshPolicy()
                core.player.play(listOf(station), 0)
                audio.title("Nina Simone - Feeling Good")
                waitFor { core.player.now?.songArtwork == "https://127.0.0.1/art/fg.jpg" }
                assertEquals("Nina Simone - Feeling Good" to "Jazz FM", core.player.now?.title to core.player.now?.subtitle)
                // A song the live view does not show: after the station is asked twice (6 s), Deezer's cover.
                audio.title("Miles Davis - So What")
                waitFor { core.player.now?.songArtwork == cover }
            }
        }
    }
}
