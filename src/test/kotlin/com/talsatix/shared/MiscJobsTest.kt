/*
 * Checks search, surf, taste signals, nearby, song rating, video and station submission by sending
 * requests through AppCore to a StubServer and parsing the answers with the jobs' own parse
 * functions. Each test gets a fresh content folder written by withCore, which the stub serves, and
 * an app folder for the core. Pure helpers for encoding, toggling and picks are mixed with state
 * that the core keeps in its store, so several tests round-trip values through settings. Some
 * tests sign in partway through to show how behaviour differs before and after.
 */
package com.talsatix.shared

import com.talsatix.shared.catalog.SpliceMode
import com.talsatix.shared.catalog.SurfState
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.parseSurfCards
import com.talsatix.shared.catalog.spliceFeed
import com.talsatix.shared.catalog.stationSurfPage
import com.talsatix.shared.catalog.surfRequest
import com.talsatix.shared.catalog.toggleLike
import com.talsatix.shared.catalog.toggleNope
import com.talsatix.shared.catalog.stations.LocalCatalog
import com.talsatix.shared.catalog.stations.searchRows
import com.talsatix.shared.create.FieldProblem
import com.talsatix.shared.create.StationDraft
import com.talsatix.shared.create.SubmitField
import com.talsatix.shared.create.SubmitOutcome
import com.talsatix.shared.create.validateDraft
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.keptPoints
import com.talsatix.shared.nearby.nearbyCacheKey
import com.talsatix.shared.nearby.nearbyRequest
import com.talsatix.shared.nearby.parseNearbyWindow
import com.talsatix.shared.nearby.visit
import com.talsatix.shared.search.RECENT_SETTING
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.decodeRecent
import com.talsatix.shared.search.encodeRecent
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.rememberRecent
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.surf.WarmStep
import com.talsatix.shared.catalog.deckRequest
import com.talsatix.shared.taste.DeviceWave
import com.talsatix.shared.taste.EMPTY_TASTE
import com.talsatix.shared.taste.PickKind
import com.talsatix.shared.taste.TasteRead
import com.talsatix.shared.taste.TasteSeeds
import com.talsatix.shared.taste.applyPick
import com.talsatix.shared.taste.beatBody
import com.talsatix.shared.taste.decodeTaste
import com.talsatix.shared.taste.newSid
import com.talsatix.shared.taste.parseDeck
import com.talsatix.shared.taste.tasteSeeds
import com.talsatix.shared.taste.SignalOutcome
import com.talsatix.shared.taste.beatRequest
import com.talsatix.shared.taste.waveRequest
import com.talsatix.shared.auth.syncNow
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.video.VideoAnswer
import com.talsatix.shared.video.VideoHost
import com.talsatix.shared.video.VideoState
import com.talsatix.shared.video.WatchResult
import com.talsatix.shared.auth.signIn
import com.talsatix.shared.rating.RatingOutcome
import com.talsatix.shared.rating.ResolveRead
import com.talsatix.shared.rating.SongRatingWire
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.catalog.EMPTY_SURF_MEMORY
import com.talsatix.shared.catalog.SURF_MEMORY_SETTING
import com.talsatix.shared.catalog.SurfMemory
import com.talsatix.shared.catalog.addNope
import com.talsatix.shared.catalog.decodeSurfMemory
import com.talsatix.shared.catalog.encodeSurfMemory
import com.talsatix.shared.catalog.recordShown
import com.talsatix.shared.catalog.surfLists
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.misc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Search, surf, nearby, video and submission jobs through AppCore against StubServer. */
class MiscJobsTest {
    /**
     * Fresh per test; withCore puts the stub's files under content and the core's data under app.
     */
    @TempDir lateinit var dir: Path

    /**
     * Shared with the core so J20 can read which href the audio engine was asked to warm.
     */
    private val audio = StubAudioEngine()
    /**
     * The nested use blocks close the core before the stub, and the block's value is returned.
     */
    private fun <T> withCore(block: (AppCore, StubServer) -> T): T {
        val data = dir.resolve("content").toFile().apply { resolve("catalog").mkdirs() }
        // Builds one station as JSON; only id, name, genre and latitude vary, while longitude
        // stays 0.1.
        fun st(id: String, name: String, genre: String, lat: Double) =
            """{"id":"$id","slug":"$id","name":"$name","stream":"https://s.example/$id","country":"GB","cc":"GB","genre":"$genre","lat":$lat,"lon":0.1,"v":1}"""
        data.resolve("catalog/stations.json").writeText("[${st("acdc-fm", "AC/DC FM", "Rock", 51.5)},${st("jazz-one", "Jazz One", "Jazz", 51.6)},${st("rock-two", "Rock Two", "Rock", 52.5)}]")
        data.resolve("podcasts.json").writeText("""[{"id":"p1","slug":"rock-talk","title":"Rock Talk","author":"Ana"}]""")
        // The second artist has only a name, and J21 expects parseDeck to keep just the first
        // artist.
        data.resolve("deck.json").writeText("""{"artists":[{"key":"ac dc","name":"AC/DC","genre":"Rock","rank":1},{"key":"BAD","name":"x"}],"topics":["rock"]}""")
        data.resolve("videos.json").writeText("""{"Queen - Bohemian Rhapsody":"fJ9rUzIMcZQ"}""")
        // allowLoopback lets the core reach the stub's local origin, which also serves the
        // catalog.
        return StubServer(data.toPath()).use { stub -> AppCore(dir.resolve("app").toFile(), stub.origin, catalogOrigin = stub.origin, allowLoopback = true, audio = audio, sealer = KeychainSealer()).use { block(it, stub) } }
    }

    /**
     * The cast fails the test whenever the transport answers with anything other than an HTTP
     * answer.
     */
    private fun AppCore.body(request: SyncRequest): String = (transport.exchange(request) as SyncAnswer.Http).body

    @Test
    fun `J19 search by tab and page, AC-DC included, recent searches kept, local catalog search`() = withCore { core, stub ->
        val all = parseSearchPage(core.body(searchPageRequest("AC/DC", SearchTab.ALL)!!), stub.origin, SearchTab.ALL)!!
        assertEquals("AC/DC", all.query)
        assertEquals(listOf("acdc-fm"), all.rows.map { it.id })
        val radio = parseSearchPage(core.body(searchPageRequest("rock", SearchTab.RADIO)!!), stub.origin, SearchTab.RADIO)!!
        // The RADIO tab on "rock" matches both Rock-genre stations, and the Jazz station is left
        // out.
        assertEquals(listOf("acdc-fm", "rock-two"), radio.rows.map { it.id })
        assertEquals(2, radio.total)
        // Page 2 is empty because both matches fit on the first page.
        assertEquals(0, parseSearchPage(core.body(searchPageRequest("rock", SearchTab.ALL, page = 2)!!), stub.origin, SearchTab.ALL)!!.rows.size)
        // rememberRecent puts the newest search first, so the list ends up as "rock" followed by
        // the earlier query.
        core.store.putSetting(AccountId.DEVICE, RECENT_SETTING, encodeRecent(rememberRecent(rememberRecent(emptyList(), "AC/DC"), "rock")))
        assertEquals(listOf("rock", "AC/DC"), decodeRecent(core.store.setting(AccountId.DEVICE, RECENT_SETTING)))
        // runCatalog loads the local catalog, which makes LocalCatalog.reader non-null for the
        // search below.
        core.runCatalog()
        assertEquals(listOf("jazz-one"), LocalCatalog.reader!!.searchRows("jazz", 5).map { it.id })
    }

    @Test
    fun `J20 surf pages spliced, like and nope remembered, dwell advances, next warmed`() = withCore { core, stub ->
        // Surf's memory is kept in the store: what it showed and what was noped are left out of the next page.
        val now = System.currentTimeMillis()
        // Surf memory is round-tripped through a device setting, so every cards() call sees the
        // latest shown and noped lists.
        fun memory() = decodeSurfMemory(core.store.setting(AccountId.DEVICE, SURF_MEMORY_SETTING))
        fun remember(m: SurfMemory) = core.store.putSetting(AccountId.DEVICE, SURF_MEMORY_SETTING, encodeSurfMemory(m))
        fun cards() = surfLists(memory(), EMPTY_TASTE, emptyList(), emptyList(), emptyList(), now).let { l ->
            parseSurfCards(core.body(surfRequest("flow", 12, l.exclude, emptyList(), l.nope)), stub.origin, l.skip, 12)
        }
        // rock-two is marked as shown, so the first page holds only the other two stations.
        remember(recordShown(EMPTY_SURF_MEMORY, "rock-two", now))
        val pages = cards().mapNotNull(::stationSurfPage)
        assertEquals(listOf("radio:acdc-fm", "radio:jazz-one"), pages.map { it.id })
        // Appending the full page after acdc-fm gives back the same ids once each, with no
        // duplicates.
        val spliced = spliceFeed(pages.take(1), "radio:acdc-fm", pages, SpliceMode.APPEND)
        assertEquals(pages.map { it.id }, spliced.map { it.id })
        val state = toggleNope(toggleLike(SurfState("flow", MediaFilter.RADIO, spliced), "acdc-fm"), "jazz-one")
        assertEquals(listOf("acdc-fm") to listOf("jazz-one"), state.liked to state.nope)
        // The exclude list merges the liked acdc-fm with the shown rock-two.
        assertEquals(listOf("acdc-fm", "rock-two"), surfLists(memory(), EMPTY_TASTE, emptyList(), state.liked, emptyList(), now).exclude) // liked and shown stations are not served again
        remember(addNope(memory(), "jazz-one"))
        // With rock-two shown and jazz-one noped, only acdc-fm is left to serve.
        assertEquals(listOf("acdc-fm"), cards().map { it.id })
        // The second page's play is PlayAction.Now, and its first item is the one to warm.
        val next = (spliced[1].play as com.talsatix.shared.catalog.PlayAction.Now).items.first()
        core.surfWarm.page(30_000)
        core.surfWarm.next(next)
        core.surfWarm.playing(true)
        // Real time has to pass for the warm step to report Warm for the next item.
        Thread.sleep(2_600)
        val step = core.surfWarm.step { null } as WarmStep.Warm
        assertEquals(next, step.item)
        assertTrue(core.warmTarget.warm(step.item))
        // Warming hands the item's source href to the audio engine, and release clears it back to
        // null.
        assertEquals(next.source.href, audio.warmed)
        core.warmTarget.release()
        assertEquals(null, audio.warmed)
    }

    @Test
    fun `J21 picks make seeds, deck parsed, a beat and the wave sent once signed in`() = withCore { core, stub ->
        val taste = applyPick(applyPick(EMPTY_TASTE, PickKind.LIKE, "acdc-fm", "Rock"), PickKind.NOPE, "jazz-one", "Jazz")
        assertEquals(TasteSeeds(listOf("acdc-fm"), listOf("rock"), emptyList()), tasteSeeds(taste))
        val deck = parseDeck(core.body(deckRequest("flow")), stub.origin)!!
        assertEquals("flow" to listOf("ac dc"), deck.wave to deck.artists.map { it.key })
        // A fixed Random seed makes the session id the same on every run.
        val beat = beatBody(newSid(kotlin.random.Random(2)), PickKind.LIKE, "acdc-fm", null, 1, 4)!!
        // Signed out, sendSignal gives null and nothing reaches the stub.
        assertEquals(null, core.sendSignal { beatRequest(it, beat) })
        core.signIn(stub)
        assertEquals(SignalOutcome.SENT, core.sendSignal { beatRequest(it, beat) })
        val wave = DeviceWave("flow", MediaFilter.RADIO, "GB", listOf("ac dc"), listOf("rock"), 5)
        assertEquals(SignalOutcome.SENT, core.sendSignal { waveRequest(it, wave) })
        // The stub recorded exactly one beat, the one sent after sign-in.
        assertEquals(listOf(beat), stub.misc.beats)
        // The stub keeps the wave as raw JSON, so it is wrapped in an object that decodeTaste can
        // read back.
        assertEquals(wave, (decodeTaste("""{"wave":${stub.misc.wave}}""") as TasteRead.Ok).taste.wave)
    }

    @Test
    fun `J43 a sync run meeting the server down makes it DOWN, and beats are skipped unasked`() = withCore { core, stub ->
        core.signIn(stub)
        val beat = beatBody(newSid(kotlin.random.Random(2)), PickKind.LIKE, "acdc-fm", null, 1, 4)!!
        assertEquals(SignalOutcome.SENT, core.sendSignal { beatRequest(it, beat) })
        assertEquals(Reachability.ONLINE, core.connection.getState().reachability)
        // Closing the stub makes the server unreachable before the sync run that follows.
        stub.close()
        core.syncNow()
        assertEquals(Reachability.DOWN, core.connection.getState().reachability)
        var asked = false
        // While DOWN, sendSignal returns null without calling the request builder, which the flag
        // proves.
        assertEquals(null, core.sendSignal { asked = true; beatRequest(it, beat) })
        assertEquals(false, asked)
    }

    @Test
    fun `J36 nearby window read and cached, place visits kept`() = withCore { core, stub ->
        val point = GeoPoint(51.5, 0.1)
        // Asks for a window of 2 around the point and stores the body under the point's cache key.
        val body = core.fetch(nearbyRequest(point, null, 2), nearbyCacheKey(point))!!
        val window = parseNearbyWindow(body, stub.origin)!!
        assertEquals(NearbyBasis.POINT, window.basis)
        assertEquals(listOf("acdc-fm", "jazz-one"), window.stations.map { it.station.id })
        assertEquals("2", window.nextCursor)
        // The car source returns the same cached body under a key whose point has two decimals.
        assertEquals(body, core.carSource(AccountId.DEVICE).screen("nearby:p:51.50,0.10"))
        // With no point given, the window is based on the IP address.
        assertEquals(NearbyBasis.IP, parseNearbyWindow(core.body(nearbyRequest(null, null, 5)), stub.origin)!!.basis)
        // The same place is visited at 0 and at 7 hours; it is kept, while a place visited once is
        // not.
        val twice = visit(visit(null, "51.50,0.10", 0), "51.50,0.10", 7 * 3_600_000L)
        assertEquals(listOf("nearby:p:51.50,0.10"), keptPoints(listOf(twice, visit(null, "48.85,2.35", 0))))
    }

    @Test
    fun `J37 a song resolved, rated, read back, a stale rate refused, unrated`() = withCore { core, stub ->
        val me = core.signIn(stub)
        // Resolving the artist and title gives the slug that the rating calls use.
        val slug = (SongRatingWire.parseResolve(core.body(SongRatingWire.resolveRequest("AC/DC", "T.N.T."))) as ResolveRead.Found).slug
        fun send(request: SyncRequest, forWrite: Boolean = true) = SongRatingWire.outcome(core.transport.exchange(request), forWrite = forWrite)
        val up = (send(SongRatingWire.putRequest(me, slug, ThumbState.UP.toScore()!!, null)) as RatingOutcome.Done).rating!!
        // Only the slug that was rated appears; the other slug in the request has no entry.
        assertEquals(mapOf(slug to up), SongRatingWire.parseMine(core.body(SongRatingWire.mineRequest(me, listOf(slug, "other")))))
        assertEquals(ThumbState.UP, ThumbState.fromScore(up.score))
        // A write carrying a stale tag is refused with Conflict, which carries the current rating.
        assertEquals(RatingOutcome.Conflict(up), send(SongRatingWire.putRequest(me, slug, ThumbState.DOWN_SCORE, "stale")))
        // A delete is read with forWrite = false and comes back as Done with no rating.
        assertEquals(RatingOutcome.Done(null), send(SongRatingWire.deleteRequest(me, slug), forWrite = false))
        assertEquals(emptyMap<String, Any>(), SongRatingWire.parseMine(core.body(SongRatingWire.mineRequest(me, listOf(slug)))))
    }

    @Test
    fun `J38 a track's video resolved, the session hands off when the host shows none`() = withCore { core, _ ->
        val found = CompletableFuture<VideoAnswer>()
        // resolve answers through a callback, so futures with a 5-second limit wait for it.
        core.videos.resolve("Queen", "Bohemian Rhapsody") { found.complete(it) }
        val id = (found.get(5, TimeUnit.SECONDS) as VideoAnswer.Found).id
        val missing = CompletableFuture<VideoAnswer>()
        core.videos.resolve("Nobody", "Nothing") { missing.complete(it) }
        assertEquals(VideoAnswer.NotFound, missing.get(5, TimeUnit.SECONDS))
        val opened = mutableListOf<String>()
        // A host whose show returns false makes the session hand off to the opener lambda.
        val refusing = object : VideoHost {
            override fun show(pageUrl: String, onMessage: (String) -> Unit, onClosed: (com.talsatix.shared.video.CloseReason) -> Unit) = false
            override fun close() {}
        }
        val session = core.videoSession(refusing) { opened += it; true }
        assertEquals(WatchResult.HANDED_OFF, session.watch(id))
        assertEquals(VideoState.HandedOff(id), session.state)
        // The URL that was opened ends with the resolved video id.
        assertTrue(opened.single().endsWith(id))
    }

    @Test
    fun `J39 draft validated, an invalid email refused, submitted once with its key, the answer read`() = withCore { core, stub ->
        val draft = StationDraft("k".repeat(32), name = "Jazz Three", streamUrl = "https://s.example/j3", country = "gb",
            submitterName = "Ana", submitterEmail = "ana@example")
        assertEquals(mapOf(SubmitField.SUBMITTER_EMAIL to FieldProblem.INVALID), validateDraft(draft))
        val ok = draft.copy(submitterEmail = "ana@mail.example")
        assertEquals(emptyMap<SubmitField, FieldProblem>(), validateDraft(ok))
        assertEquals(SubmitOutcome.Sent, core.submitStation(ok))
        // Sending again with the same key still reports Sent, but the stub stores only one
        // submission.
        assertEquals(SubmitOutcome.Sent, core.submitStation(ok))
        assertEquals(1, stub.misc.submissions.size)
        // The lower-case country is stored upper-case; the stored value is JSON text, so its
        // quotes are trimmed.
        assertEquals("GB", stub.misc.submissions.values.single()["country"].toString().trim('"'))
        // A new key with the same stream URL is refused on the STREAM_URL field.
        assertEquals(SubmitOutcome.Refused(SubmitField.STREAM_URL, true), core.submitStation(ok.copy(key = "m".repeat(32))))
    }
}
