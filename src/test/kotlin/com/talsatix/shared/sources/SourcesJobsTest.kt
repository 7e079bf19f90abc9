/*
 * Runs followed feeds, personal feeds and Radio Browser stations through AppCore against a
 * StubServer that serves files written under the temp directory's data folder. write seeds that
 * folder, core opens the server and AppCore together and closes both, and signIn completes the
 * session so a test has an account. Tests then read results from the store and count requests in
 * the server's seen log. The feed test also builds its own FeedRefresher on a shifted clock to act
 * as a later run.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.AppCore
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.STUB_FEED_HOST
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.connect
import com.talsatix.stubs.sourceHosts
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SourcesJobsTest {
    @TempDir lateinit var dir: Path

    /**
     * Creates parent folders first; the server answers from these files, so a later write changes
     * what it serves.
     */
    private fun write(path: String, text: String) =
        dir.resolve("data/$path").also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }

    /**
     * The server is opened first and closed last, around the AppCore, which reaches it through its
     * origin and sourceHosts.
     */
    private fun <T> core(audio: StubAudioEngine = StubAudioEngine(), block: (StubServer, AppCore) -> T): T = StubServer(dir.resolve("data")).use { stub ->
        AppCore(dir.resolve("app").toFile(), stub.origin, allowLoopback = true, sourceHosts = stub.sourceHosts,
            audio = audio, sealer = KeychainSealer()).use { block(stub, it) }
    }

    private fun signIn(stub: StubServer, core: AppCore): AccountId {
        val (code, state) = stub.connect(core.session.begin("Test box", "en")!!)
        return (core.session.complete(code, state) as SignInResult.SignedIn).account.account
    }

    private val feed = "http://$STUB_FEED_HOST/feeds"

    @Test
    fun `J26 followed feeds fetched and stored, a 304 keeps them, ids resolved, a failing feed backed off`() {
        write("feeds/daily.xml", """<rss><channel><title>Daily</title>${listOf(1, 2).joinToString("") {
            "<item><title>Ep $it</title><guid>g$it</guid><pubDate>${listOf("", "Mon", "Tue")[it]}, 0$it Jan 2024 10:00:00 GMT</pubDate>" +
                "<enclosure url=\"https://cdn.example.com/$it.mp3\" type=\"audio/mpeg\"/></item>" }}</channel></rss>""")
        write("api/v2/user/podcasts/feeds.json", """{"feeds":[{"id":"pod-daily","slug":"daily","title":"Daily","feedUrl":"$feed/daily.xml"},
            {"id":"pod-gone","slug":"gone","title":"Gone","feedUrl":"$feed/gone.xml"}]}""")
        core { stub, core ->
            val me = signIn(stub, core)
            assertEquals(PhoneRefreshResult.RAN, core.feedRefresh.run(RefreshTrigger.LAUNCH, 60_000))
            // Run straight after, the refresh finds nothing due and answers FRESH.
            assertEquals(PhoneRefreshResult.FRESH, core.feedRefresh.run(RefreshTrigger.FOREGROUND, 60_000))
            val eps = core.store.newestSourceEpisodes("pod-daily")
            // Newest first; ids are ep-daily- followed by each item's guid.
            assertEquals(listOf("ep-daily-g2", "ep-daily-g1"), eps.map { it.episode_id })
            assertEquals(1704189600L, eps[0].published_s) // seconds
            val gone = core.store.sourceFeedBySlug(me, "gone")!!
            // gone.xml was never written, so its fetch fails with HTTP and counts one failure.
            assertEquals("HTTP" to 1L, gone.last_outcome to gone.fail_count)
            assertTrue(gone.next_due_at_ms >= gone.fetched_at_ms!! + FeedSchedule.backoffMs(1))

            // The next due run, half an hour on: the feed host answers 304, the episodes stay; the failing feed backs off further.
            fun refresher(at: () -> Long) = FeedRefresher(core.store, core.sourceTransport, SourceRouter(at, { null }), { null }, HostBudget(at), at)
            val later = { System.currentTimeMillis() + 31 * 60_000L }
            val report = refresher(later).runOnce(me, RefreshBudget.desktop(later()))
            // The unchanged daily feed answers 304 and the missing one fails again.
            assertEquals(listOf(1, 1), listOf(report.notModified, report.failed))
            assertEquals(2, core.store.newestSourceEpisodes("pod-daily").size)
            assertEquals(2L, core.store.sourceFeedBySlug(me, "gone")!!.fail_count)
            assertEquals(2, stub.seen.count { it == "GET /feeds/daily.xml" })

            // A changed feed that the run's last bytes cannot hold is left due, not failed as too large.
            write("feeds/daily.xml", Files.readString(dir.resolve("data/feeds/daily.xml")).replace("Ep 2", "Episode 2"))
            val evening = { System.currentTimeMillis() + 3 * 3_600_000L }
            // A 100-byte budget is smaller than the feed; the fetch is still made, as the third
            // GET shows, but leaves no failure.
            refresher(evening).runOnce(me, RefreshBudget.desktop(evening()).copy(maxBytes = 100))
            assertEquals(3 to 0L, stub.seen.count { it == "GET /feeds/daily.xml" } to core.store.sourceFeedBySlug(me, "daily")!!.fail_count)
        }
    }

    @Test
    fun `J25 personal feeds added by URL, listed, removed and imported from OPML`() = core { stub, core ->
        val me = signIn(stub, core)
        val personal = core.followed.personal
        // Surrounding spaces are trimmed, and a first add is not already followed.
        assertEquals(false, (personal.add(me, " $feed/mine.xml ") as AddOutcome.Personal).alreadyFollowed)
        assertEquals(true, (personal.add(me, "$feed/mine.xml") as AddOutcome.Personal).alreadyFollowed)
        assertEquals(AddOutcome.Failed(PersonalFeedError.INVALID_FEED_URL), personal.add(me, "ftp://x"))
        // mine.xml is already followed, two.xml appears twice and the last outline has no xmlUrl.
        val opml = """<opml><body><outline text="Mine" xmlUrl="$feed/mine.xml"/><outline text="Two" xmlUrl="$feed/two.xml"/>
            <outline text="Two" xmlUrl="$feed/two.xml"/><outline text="No feed"/></body></opml>"""
        val sum = (personal.importOpml(me, opml.toByteArray()) as PersonalResult.Ok).value
        assertEquals(listOf(1, 1, 1, 1), listOf(sum.alreadyFollowed, sum.addedPrivate, sum.duplicates, sum.skipped.size))
        // Personal ids are pf: plus p1, p2 in the order added.
        assertEquals(listOf("pf:p1", "pf:p2"), (personal.list(me) as PersonalResult.Ok).value.map { it.showId })
        assertEquals(PersonalResult.Ok(Unit), personal.remove(me, "p1"))
        assertEquals(PersonalResult.Err(PersonalFeedError.NOT_FOUND), personal.remove(me, "p1"))
        // One byte over MAX_OPML_BYTES is refused.
        assertEquals(PersonalResult.Err(PersonalFeedError.OPML_TOO_LARGE), personal.importOpml(me, ByteArray(PersonalFeeds.MAX_OPML_BYTES + 1)))
    }

    @Test
    fun `J27 stations searched on Radio Browser, found stations remembered, a dead stream recovered to a fresh URL`() {
        val uuid = "11111111-2222-3333-4444-555555555555"
        // The first station has both url and url_resolved; the resolved one is the URL shown and
        // later recovered.
        write("radiobrowser.json", """[
            {"stationuuid":"$uuid","name":"Jazz One","url":"https://radio.example.com/old","url_resolved":"https://radio.example.com/new",
             "lastcheckok":1,"countrycode":"de","country":"Germany","tags":" ,jazz,smooth","codec":"MP3","bitrate":128},
            {"stationuuid":"11111111-2222-3333-4444-666666666666","name":"Jazz Down","url":"https://radio.example.com/x","lastcheckok":0},
            {"stationuuid":"11111111-2222-3333-4444-777777777777","name":"Jazz Local","url":"http://192.168.1.9/live","lastcheckok":1}]""")
        val audio = StubAudioEngine()
        core(audio) { stub, core ->
            assertEquals(RbAnswer.Unavailable::class, core.radioBrowser.search("jazz")::class) // no policy yet
            core.followed.refreshPolicy()
            // The query is trimmed and matched regardless of case.
            val hit = (core.radioBrowser.search("  JAZZ ") as RbAnswer.Ok).rows.single() // unchecked and private streams left out
            // The stream URL is url_resolved, the country code is upper-cased and the genre is the
            // first non-blank tag.
            assertEquals(listOf("Jazz One", "https://radio.example.com/new", "DE", "jazz"),
                listOf(hit.name, hit.streamUrl, hit.countryCode, hit.toCatalogStation().genre))
            core.radioBrowser.search("jazz")
            assertEquals(1, stub.seen.count { it == "GET /json/stations/search" }) // the second answer came from the store

            assertEquals("Jazz One", core.store.rbStation(uuid)!!.name) // the station found is remembered
            // The server now resolves the station to /newer.
            write("radiobrowser.json", Files.readString(dir.resolve("data/radiobrowser.json")).replace("/new\"", "/newer\""))
            val old = (parseSafeMediaUrl("https://radio.example.com/old") as SafeMediaUrlResult.Ok).url!!
            val item = PlayableItem("radio:rb:$uuid", PlayableKind.RADIO, "Jazz One", null, old)
            assertEquals(null, core.radioBrowser.recover(item, StreamFailure.NETWORK, 1)) // not yet: a third try or a fatal one
            // The player's live failure goes to Radio Browser; the fresh URL is played and kept.
            audio.failing[old.href] = StreamErrorFacts(false, 404, false, false, false, false)
            core.player.play(listOf(item), 0)
            val end = System.currentTimeMillis() + 8_000
            while ("https://radio.example.com/newer" !in audio.opened && System.currentTimeMillis() < end) Thread.sleep(20)
            // Exactly two opens: the old URL once, then the fresh one.
            assertEquals(listOf(old.href, "https://radio.example.com/newer"), audio.opened.toList())
            assertEquals("https://radio.example.com/newer", core.store.rbStation(uuid)!!.stream_url) // the remembered row follows
        }
    }
}
