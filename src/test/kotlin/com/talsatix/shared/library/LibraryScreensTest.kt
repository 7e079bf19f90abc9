/*
 * Runs library-area screens against a StubServer through the same AppCore the app uses, so each
 * request goes out over the sync transport and each answer is parsed by that screen's own parser.
 * Pages are written as JSON files under the content directory at their API path, fetched with get,
 * then parsed and checked. The J4 and J24 cases also go through the account's store, and the J15
 * and J24 cases sign in and sync. Each test gets its own temporary directory, server and core,
 * created lazily on first use and closed after the test.
 */
package com.talsatix.shared.library

import com.talsatix.shared.AppCore
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.sync.OutboxOp
import java.time.Instant
import com.talsatix.shared.catalog.ClipCard
import com.talsatix.shared.clip.ClipPlayback
import com.talsatix.shared.clip.clipListRequest
import com.talsatix.shared.clip.clipRequest
import com.talsatix.shared.clip.homeDeck
import com.talsatix.shared.clip.parseClip
import com.talsatix.shared.clip.parseClipList
import com.talsatix.shared.collections.CollectionFilter
import com.talsatix.shared.collections.collectionHubView
import com.talsatix.shared.collections.collectionPageRequest
import com.talsatix.shared.collections.collectionsHubRequest
import com.talsatix.shared.collections.parseCollectionPage
import com.talsatix.shared.collections.parseCollectionsHub
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.show.ShowFilter
import com.talsatix.shared.show.ShowListRow
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.show.episodeChapters
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.show.filterRows
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.passesFilter
import com.talsatix.shared.show.showListRows
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.station.LookupRead
import com.talsatix.shared.station.LookupStep
import com.talsatix.shared.station.OpenFail
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.OpenPlan
import com.talsatix.shared.station.OpenStep
import com.talsatix.shared.station.OpenVia
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.OpeningRules
import com.talsatix.shared.station.PlayerEvent
import com.talsatix.shared.station.StatusLine
import com.talsatix.shared.station.expired
import com.talsatix.shared.station.lookupStep
import com.talsatix.shared.station.onPlayer
import com.talsatix.shared.station.parseStationGuide
import com.talsatix.shared.station.parseStationLive
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.phaseOf
import com.talsatix.shared.station.planOpen
import com.talsatix.shared.station.provisionalNow
import com.talsatix.shared.station.stationLiveRequest
import com.talsatix.shared.station.stationPageRequest
import com.talsatix.shared.station.stationScheduleRequest
import com.talsatix.shared.station.statusLine
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.auth.signIn
import com.talsatix.shared.auth.syncNow
import com.talsatix.shared.sync.FlushOutcome
import com.talsatix.stubs.KeychainSealer
import com.talsatix.stubs.StubServer
import com.talsatix.stubs.sync
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import com.talsatix.stubs.player
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** J4 fill, J14, J15, J22, J23, J25: library-area screens fetched from StubServer over the sync transport. */
class LibraryScreensTest {
    @TempDir lateinit var dir: File
    private val origin = "https://cdn.example"
    private val me = AccountId("u1")
    private val server by lazy { StubServer(dir.resolve("content").toPath()) }
    private val core by lazy { AppCore(dir.resolve("data"), server.origin, audio = com.talsatix.stubs.StubAudioEngine(), sealer = KeychainSealer()) }

    /**
     * Reading core and server here creates both even in a test that never touched them, so every
     * test ends with one of each to close.
     */
    @AfterEach fun close() { core.close(); server.close() }

    /**
     * Writes data to content/<path>.json, making parent directories first, which is where get
     * later finds the page for that path.
     */
    private fun page(path: String, data: String) =
        dir.resolve("content$path.json").apply { parentFile.mkdirs() }.writeText(data)

    /** A page through AppCore's screen fetch, kept under its path. */
    private fun get(request: SyncRequest?): String = core.fetch(request!!, request.path)!!

    /**
     * The city under location becomes the station row's subtitle in J4, and bitrate is read back
     * in J14.
     */
    private val station = """{"id":"st1","slug":"jazz-one","name":"Jazz One","streamUrl":"https://s.example/j.mp3","location":{"city":"Lyon"},"country":"France","bitrate":128}"""
    /**
     * Month n in the publication date makes a higher n newer; season defaults to 1, and the
     * episode number equals n.
     */
    private fun ep(n: Int, season: Int = 1) =
        """{"id":"e$n","slug":"ep-$n","title":"Ep $n","audioUrl":"https://a.example/$n.mp3","durationSeconds":600,"publishedAt":"2024-0$n-01T00:00:00Z","seasonNumber":$season,"episodeNumber":$n}"""
    private val show = """{"id":"p1","slug":"talk","title":"Talk","imageUrl":"/i/p1.png","episodeCount":3}"""

    @Test
    fun `J4 unfilled favourite rows filled from station, show and book pages`() {
        page("/api/v2/stations/jazz-one/page", """{"station":$station}""")
        page("/api/v2/podcasts/talk/page", """{"podcast":$show,"episodes":[]}""")
        page("/api/v2/audiobooks/a-book/page", """{"audiobook":{"id":"b1","slug":"a-book","title":"A Book","chapters":[]}}""")
        val s = core.store
        // Each follow carries only an id and a slug, so all three rows start unfilled until a page
        // supplies their details.
        s.setFavouriteStation(me, "st1", true, slug = "jazz-one")
        s.setSubscription(me, "p1", true, slug = "talk")
        s.setFavouriteBook(me, "b1", true, slug = "a-book")
        val rows = s.unfilled(me, FILL_BATCH.toLong())
        assertEquals(3, rows.size)
        // For each unfilled row, fillRequest builds the page request for its kind and slug, get
        // fetches it, and fillRecord turns the body into a record for that id; rows with no
        // request are skipped by mapNotNull, and putSeen stores the rest.
        s.putSeen(me, rows.mapNotNull { r -> fillRequest(r.kind, r.slug)?.let { fillRecord(r.kind, r.id, get(it), origin) } })
        assertEquals(emptyList<Any>(), s.unfilled(me, 10))
        // The station's subtitle comes from its location city.
        assertEquals(listOf("Jazz One" to "Lyon"), visibleRows(s.libraryRows(me, LibraryList.FAVOURITE_STATION)).map { it.title to it.subtitle })
        assertEquals("Talk", visibleRows(s.libraryRows(me, LibraryList.SUBSCRIPTION)).single().title)
        assertEquals(RecordKind.BOOK, visibleRows(s.libraryRows(me, LibraryList.FAVOURITE_BOOK)).single().kind)
    }

    @Test
    fun `J14 station page and schedule read, an opening looks up then plays, another fails at its deadline`() {
        page("/api/v2/stations/jazz-one/page", """{"station":$station}""")
        // Sets what the live endpoint reports as on air for st1; the first field comes back as the
        // on-air title.
        server.player.onAir["st1"] = Triple("So What", "Miles", "/art/so-what.jpg")
        page("/api/v2/stations/st1/schedule", """{"timezone":"Europe/Paris","shows":[{"id":"m","name":"Morning"}],"slots":[{"showId":"m","start":"22:00","end":"02:00","day":1}]}""")
        val record = parseStationPage(get(stationPageRequest("jazz-one", null)), origin)!!
        assertEquals(128, record.bitrate)
        assertEquals("So What", parseStationLive(get(stationLiveRequest("st1")), origin, "st1")!!.onAir!!.title)
        val slot = parseStationGuide(get(stationScheduleRequest("st1")))!!.slots.single()
        // A slot from 22:00 to 02:00 crosses midnight: start is 22 × 60 = 1320 and end is 2 × 60 +
        // 1440 = 1560 minutes.
        assertEquals(1320 to 1560, slot.startMin to slot.endMin)

        // A slug alone, with nothing cached, plans a lookup first.
        assertEquals(OpenPlan.Lookup("jazz-one"), planOpen("jazz-one", null, null))
        assertEquals(LookupStep.Wait, lookupStep(LookupRead.LOADING, null))
        val item = (lookupStep(LookupRead.OK, record) as LookupStep.Play).item
        // The opening is built at the PLAYER step around the looked-up item.
        val o = Opening(1, "jazz-one", OpenVia.LOOKUP, "Jazz One", null, item, null, 0L, OpenStep.PLAYER, null)
        // Once the provisional state for the connecting phase reports playing, the player event
        // ends the opening.
        assertEquals(PlayerEvent.Done, onPlayer(o, provisionalNow(o, OpenPhase.CONNECTING).copy(playing = true)))

        // phaseOf and expired are given OpeningRules.SLOW_MS and STUCK_MS as the time, which reach
        // the slow phase and the deadline for this opening.
        assertEquals(OpenPhase.SLOW, phaseOf(o, OpeningRules.SLOW_MS))
        assertTrue(expired(o, OpeningRules.STUCK_MS))
        // Setting a failure reason moves the phase to FAILED, and its status line reads STUCK.
        val failed = o.copy(fail = OpenFail.STUCK)
        assertEquals(OpenPhase.FAILED, phaseOf(failed, OpeningRules.STUCK_MS))
        assertEquals(StatusLine.STUCK, statusLine(failed, OpenPhase.FAILED, null))
    }

    @Test
    fun `J15 show page sorted and filtered, episode page with transcript and chapters`() {
        // Episodes are listed out of order, with e3 alone in season 2.
        page("/api/v2/podcasts/talk/page", """{"podcast":$show,"episodes":[${ep(1)},${ep(3, 2)},${ep(2)}]}""")
        // OLDEST sorts by publication month: e1, e2, e3.
        val oldest = parseShowPage(get(showPageRequest("talk", 1, sort = ShowSort.OLDEST)), origin)!!
        assertEquals(ShowSort.OLDEST to listOf("e1", "e2", "e3"), oldest.sort to oldest.episodes.map { it.id })
        val series = parseShowPage(get(showPageRequest("talk", 1, sort = ShowSort.SERIES)), origin)!!
        // e1 is played to 590 of its 600 seconds and e2 to 100; e3 has no entry.
        val played = mapOf("e1" to 590_000L, "e2" to 100_000L)
        val rows = filterRows(showListRows(ShowSort.SERIES, series.episodes)) { e ->
            passesFilter(ShowFilter.UNPLAYED, episodeState(played[e.id], 600_000L, false), downloaded = false)
        }
        // UNPLAYED drops e1, 10 s from its end, and keeps the partly played e2 and the unplayed
        // e3; a season head appears before each season that still has a row.
        assertEquals(listOf("season 1", "e2", "season 2", "e3"), rows.map { if (it is ShowListRow.SeasonHead) "season ${it.season}" else (it as ShowListRow.Episode).episode.id })

        page("/api/v2/podcasts/talk/episodes/ep-1/page", """{"podcast":$show,"episode":${ep(1)},"transcriptSource":"feed","transcript":[{"startSeconds":0,"text":"Hello"},{"startSeconds":5,"text":"World"}]}""")
        val episode = parseEpisodePage(get(episodePageRequest("talk", "ep-1")), origin)!!
        assertEquals(listOf("Hello", "World"), episode.transcript!!.lines.map { it.text })
        // Chapters come out of order, with one negative start.
        page("/api/v2/podcasts/podcast-1/episodes/episode-1/chapters", """{"items":[{"startSeconds":90,"title":"Two"},{"startSeconds":0,"title":"One"},{"startSeconds":-1,"title":"Bad"}]}""")
        // episodeChapters fetches through the passed function, drops the negative start, sorts by
        // start and turns seconds into milliseconds, so 90 s becomes 90_000.
        assertEquals(listOf(0L to "One", 90_000L to "Two"), episodeChapters("podcast-1", "episode-1", origin) { r, key -> core.fetch(r, key) }.map { it.startMs to it.title })

        // A show's prefs go through sync; even volume and clear voice, which the wire does not carry, are kept.
        val me = core.signIn(server)
        core.syncNow()
        val prefs = ShowPrefs(skipIntroS = 30, speed = 1.5f, evenVolume = true, clearVoice = true)
        core.playback.putShowPrefs(me, "p1", prefs)
        core.syncNow()
        assertEquals(prefs, decodeShowPrefs(core.store.setting(me, showPrefsKey("p1"))))
    }

    @Test
    fun `J22 a clip page, my clips and a deck without seen clips`() {
        // The media href points at an episode page, which gives EPISODE playback and an episode
        // screen as target; durationMs 15000 becomes lengthMs.
        page("/api/v2/soundbites/abc123", """{"code":"abc123","title":"A moment","durationMs":15000,"media":{"title":"Ep 1","href":"/podcast/talk/episode/ep-1"}}""")
        // Only the ready clip is kept, the processing one is left out, and nextCursor is passed
        // through.
        page("/api/v2/me/soundbites", """{"items":[{"code":"abc123","status":"ready","title":"Mine"},{"code":"zzz999","status":"processing","title":"Later"}],"nextCursor":"c2"}""")
        val clip = parseClip(get(clipRequest("abc123", null)), origin)!!
        assertEquals(15_000L, clip.lengthMs)
        assertEquals(ClipPlayback.EPISODE, clip.playback)
        assertTrue(clip.mediaTarget is Screen.Episode)
        val mine = parseClipList(get(clipListRequest(core.signIn(server), null)), origin)!!
        assertEquals(listOf("abc123") to "c2", mine.rows.map { it.code } to mine.nextCursor)
        // The tapped card comes first at index 0, and the already seen card follows it.
        val deck = homeDeck(listOf(ClipCard("abc123", "A", null), ClipCard("def456", "B", null)), seen = setOf("abc123"), tapped = "def456")
        assertEquals(listOf("def456", "abc123") to 0, deck.entries.map { it.code } to deck.index)
    }

    @Test
    fun `J23 collections hub filtered and a collection's detail`() {
        // c1 is a featured station card, c2 a plain podcast card, and c3 a podcast card whose
        // isFeatured is the string "true".
        page("/api/v2/collections/hub/page", """{"collections":[{"id":"c1","slug":"jazz","name":"Jazz","collectionType":"station","isFeatured":true},""" +
            """{"id":"c2","slug":"talks","name":"Talks","collectionType":"podcast"},{"id":"c3","slug":"x","name":"X","collectionType":"podcast","isFeatured":"true"}]}""")
        // The second item has no name and is left out of the detail.
        page("/api/v2/collections/jazz/page", """{"collection":{"id":"c1","slug":"jazz","name":"Jazz"},"items":[{"id":"i1","itemType":"station","name":"Jazz One","href":"/radio/jazz-one"},{"id":"i2","itemType":"podcast"}]}""")
        val hub = parseCollectionsHub(get(collectionsHubRequest(null)), origin)!!
        // The filter types list only ALL plus the types present among the cards; under PODCASTS,
        // c1 is out and c3, whose flag is a string, lands in the rest.
        val podcasts = collectionHubView(hub.cards, CollectionFilter.PODCASTS)
        assertEquals(listOf(CollectionFilter.ALL, CollectionFilter.RADIO, CollectionFilter.PODCASTS), podcasts.types)
        assertEquals(emptyList<String>() to listOf("c2", "c3"), podcasts.featured.map { it.id } to podcasts.rest.map { it.id })
        // MUSIC, a type no card has, falls back to ALL.
        assertEquals(CollectionFilter.ALL, collectionHubView(hub.cards, CollectionFilter.MUSIC).selected)
        val detail = parseCollectionPage(get(collectionPageRequest("jazz", null)), origin)!!
        assertEquals(listOf("Jazz One"), detail.items.map { it.name })
    }

    @Test
    fun `J25 OPML 2 built from the followed feeds`() {
        // Only p1 has a feedUrl; pf:9 lacks one and is left out of the result.
        page("/api/v2/user/podcasts/feeds", """{"feeds":[{"id":"p1","slug":"talk","title":"Talk & More","feedUrl":"https://f.example/rss"},{"id":"pf:9","slug":"mine","title":"Mine"}]}""")
        val shows = OpmlFeeds.read(core.transport, core.signIn(server))!!
        val opml = Opml.build("My shows", 0L, shows)
        // The ampersand in the title is escaped as &amp; in both attributes, and htmlUrl is built
        // from the slug.
        assertTrue(opml.contains("""<outline type="rss" text="Talk &amp; More" title="Talk &amp; More" xmlUrl="https://f.example/rss" htmlUrl="https://shows.example/podcast/talk"/>"""), opml)
        // A creation time of 0 ms is written as the epoch in RFC 822 form.
        assertTrue(opml.contains("<dateCreated>Thu, 01 Jan 1970 00:00:00 GMT</dateCreated>"))
        assertEquals(1, shows.size)
    }

    @Test
    fun `J24 save and bookmark sent through sync and read back, latest cache written and read, history pulled into rows, Yours ranked`() {
        val me = core.signIn(server)
        core.syncNow() // the first listening read turns listening sync on
        val s = core.store
        val now = System.currentTimeMillis()
        val talk = CatalogPodcast("p1", "talk", "Talk")
        // Published an hour before now.
        val ep = CatalogEpisode("e1", "ep-1", "Ep 1", "https://a.example/1.mp3", publishedAt = Instant.ofEpochMilli(now - 3_600_000).toString())
        val item = episodePlayable(talk, ep, now)!!
        s.saveSaved(me, listOf(SavedEpisode(item, "Talk", now)))
        // The bookmark is added at 12,345 ms with id bm1.
        s.saveBookmarks(me, BookmarkBook(addBookmark(emptyList(), item.id, 12_345, "bm1", now).list))
        // Before syncing, both changes sit in the outbox, keyed by episode id and bookmark id.
        assertEquals(listOf(OutboxOp.SAVED_EPISODE to "e1", OutboxOp.BOOKMARK to "bm1"), s.pendingEntries(me).map { it.op to it.itemKey })
        // The server's history gains an e2 play carrying its podcast and episode slugs.
        server.sync.history += Json.parseToJsonElement("""{"kind":"EPISODE","id":"e2","playedAt":${now - 1},"title":"Ep 2","streamUrl":"https://a.example/2.mp3","parentId":"p1","podcastSlug":"talk","episodeSlug":"ep-2"}""") as JsonObject
        // Both outbox entries drain in one sync, with nothing left over.
        assertEquals(FlushOutcome.Drained(2, emptyList()), core.syncNow().flush)
        assertEquals(setOf("e1") to setOf("bm1"), server.sync.saved.keys to server.sync.bookmarks.keys)
        assertEquals(listOf("e1"), decodeSaved(s.setting(me, SAVED_SETTING)).value.map { it.item.ref?.id })
        // The bookmark's 12,345 ms reads back as 12,000 after the round trip.
        assertEquals(12_000L, decodeBookmarks(s.setting(me, BOOKMARKS_SETTING)).value.bookmarks.single().positionMs)

        s.putLatest(me, listOf(LatestSlice(talk, listOf(ep))), setOf("p1"), now)
        assertEquals(listOf("e1"), decodeLatestCache(s.setting(me, LATEST_CACHE_SETTING))!!.episodes.map { it.episode.id })

        val radio = stationPlayable(CatalogStation("st1", "jazz-one", "Jazz One", streamUrl = "https://s.example/j.mp3"), emptyMap())!!
        core.player.play(listOf(radio), 0) // listened to for a second, then the next station ends that listen
        // Sleeping over a second lets the ended listen count at least one second.
        Thread.sleep(1_100)
        core.player.play(listOf(stationPlayable(CatalogStation("st3", "rock", "Rock", streamUrl = "https://s.example/r.mp3"), emptyMap())!!), 0)
        // The tally may not exist yet when play returns, so this polls for up to 500 × 10 ms = 5
        // s.
        repeat(500) { if (s.tallies(me).isEmpty()) Thread.sleep(10) }
        assertTrue(s.tallies(me).single().listenSeconds >= 1)
        val rows = s.recents(me).mapNotNull { historyRowOf(it) }
        // e2, pulled from server history, opens its episode screen through the podcast and episode
        // slugs.
        assertEquals(listOf(Screen.Episode("talk", "ep-2")), rows.filter { it.kind == RecordKind.EPISODE }.map { it.target })
        // st2 is a favourite with a record but no listening.
        s.setFavouriteStation(me, "st2", true, slug = "two", record = stationRecordOf("st2", "two", "Two", null))
        val yours = rankYours(s.tallies(me), visibleRows(s.libraryRows(me, LibraryList.FAVOURITE_STATION)), s.recents(me), now)
        assertEquals(listOf("st2", "st1"), yours.map { it.id }) // the favourite's bonus outweighs a second's listening
        assertEquals(listOf(true, false), yours.map { it.favourite })
    }
}
