/*
 * Drives catalog screens through a real AppCore against a StubServer that serves JSON files
 * written under the temporary directory, then hands the fetched bodies to the parsers. server and
 * core are lazy, so each test can write its pages before anything starts, and close shuts both
 * after every test. The JSON builders produce just the fields the parsers read. get force-unwraps
 * both the request and the body, so a null from either fails the test at once.
 */
package com.talsatix.shared.catalog

import com.talsatix.stubs.KeychainSealer
import com.talsatix.shared.AppCore
import com.talsatix.shared.book.BookSection
import com.talsatix.shared.book.bookKey
import com.talsatix.shared.book.bookProgress
import com.talsatix.shared.book.bookResume
import com.talsatix.shared.book.bookSections
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.bookHubRequest
import com.talsatix.shared.browse.browseKey
import com.talsatix.shared.browse.countriesRequest
import com.talsatix.shared.browse.countryWindowRequest
import com.talsatix.shared.browse.genrePageRequest
import com.talsatix.shared.browse.networkRequest
import com.talsatix.shared.browse.parseBookHub
import com.talsatix.shared.browse.parseCountries
import com.talsatix.shared.browse.parseCountryWindow
import com.talsatix.shared.browse.parseGenrePage
import com.talsatix.shared.browse.parseNetworkPage
import com.talsatix.shared.browse.parsePodcastHub
import com.talsatix.shared.browse.parseRadioHub
import com.talsatix.shared.browse.podcastHubRequest
import com.talsatix.shared.browse.radioHubRequest
import com.talsatix.shared.music.ChartKind
import com.talsatix.shared.music.artistLiveRequest
import com.talsatix.shared.music.artistPageRequest
import com.talsatix.shared.music.chartsRequest
import com.talsatix.shared.music.parseArtistLive
import com.talsatix.shared.music.parseArtistPage
import com.talsatix.shared.music.parseCharts
import com.talsatix.shared.radioguide.airing
import com.talsatix.shared.radioguide.isLive
import com.talsatix.shared.radioguide.nextAiring
import com.talsatix.shared.radioguide.parseRadioGuide
import com.talsatix.shared.radioguide.playTargetOf
import com.talsatix.shared.radioguide.radioGuideRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.stubs.StubAudioEngine
import com.talsatix.stubs.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** J11, J13, J16, J17, J18: catalog screens fetched through AppCore from StubServer, then parsed. */
class CatalogScreensTest {
    @TempDir lateinit var dir: File
    private val origin = "https://cdn.example"
    /**
     * Lazy, so the server starts only after a test has written its pages and the temporary
     * directory has been injected.
     */
    private val server by lazy { StubServer(dir.resolve("content").toPath()) }
    private val core by lazy { AppCore(dir.resolve("data"), server.origin, audio = StubAudioEngine(), sealer = KeychainSealer()) }

    /**
     * Closing the core touches the lazy core, which also starts the server, before both are
     * closed.
     */
    @AfterEach fun close() { core.close(); server.close() }

    /**
     * Maps a request path, query string included, onto a file named path plus .json. For example
     * "/api/v2/charts?kind=artists" becomes "content/api/v2/charts?kind=artists.json".
     */
    private fun page(path: String, data: String) =
        dir.resolve("content$path.json").apply { parentFile.mkdirs() }.writeText(data)

    private fun get(request: SyncRequest?, key: String): String = core.fetch(request!!, key)!!

    /**
     * Every station shares the same city and country. Only the genre can vary, and it defaults to
     * Jazz.
     */
    private fun station(id: String, genre: String = "Jazz") =
        """{"id":"$id","slug":"$id","name":"Station $id","streamUrl":"https://s.example/$id.mp3","logoUrl":"https://img.example/$id.png","genre":"$genre","city":"Paris","country":"France"}"""
    private fun podcast(id: String) = """{"id":"$id","slug":"$id","title":"Show $id","author":"A","imageUrl":"/i/$id.png"}"""
    private fun book(id: String) = """{"id":"$id","slug":"$id","title":"Book $id","author":"B","chapterCount":2}"""
    private fun song(k: String) = """{"key":"$k","title":"Song $k","artist":"Artist $k","songSlug":"s-$k","artistSlug":"a-$k","stationCount":2}"""

    @Test
    fun `J11 home page fetched once, served from the cache while fresh, blocks built`() {
        // Three chart rows ranked 1 to 3, each carrying its artist and song slugs.
        val chart = (1..3).joinToString(",") { """{"rank":$it,"title":"T$it","artist":"A$it","artistSlug":"a-$it","songSlug":"s-$it"}""" }
        page("/api/v2/home/page", """{"stations":[${station("s1")},${station("s2")}],"podcasts":[${podcast("p1")}],""" +
            """"audiobooks":[${book("b1")}],"live":{"hero":{"rule":"top","song":${song("k1")},"station":${station("s1")}},"chart":[$chart]}}""")
        val first = get(homePageRequest(null), screenKey(CatalogLeg.HOME_PAGE))
        // The second fetch of the same key must return the same body. The server log proves only
        // one GET reached it.
        assertEquals(first, get(homePageRequest(null), screenKey(CatalogLeg.HOME_PAGE)))
        assertEquals(1, server.seen.count { it == "GET /api/v2/home/page" }, "the second read comes from the cache")

        val home = parseHomePage(first, origin)!!
        // The podcast image "/i/p1.png" is relative, so the parser joins it to the origin.
        assertEquals("https://cdn.example/i/p1.png", home.podcasts.single().image)
        // Of three clips, only abc123 survives, and its 30 s duration is turned into 30 000 ms.
        // The second clip (same podcast, no duration) and the third (a code containing a space)
        // are expected to be dropped.
        page("/api/v2/soundbites/popular", """{"items":[{"code":"abc123","title":"Clip","podcastId":"p1","durationSeconds":30},""" +
            """{"code":"abc124","title":"Same show","podcastId":"p1"},{"code":"bad code","title":"X"}]}""")
        val clips = parseClips(get(clipsRequest(null), screenKey(CatalogLeg.CLIPS)), origin)
        assertEquals(listOf("abc123" to 30_000L), clips.map { it.code to it.durationMs })
        val blocks = buildHomeView(home, 0L, clips, MediaFilter.ALL)
        // Blocks come in a fixed order: hero, chart, then one shelf per kind, with clips last. The
        // hero plays station s1.
        assertEquals(listOf("hero", "chart", "shelf:TRENDING", "shelf:POPULAR_PODCASTS", "shelf:POPULAR_BOOKS", "shelf:CLIPS"), blocks.map { it.key })
        assertEquals("s1", (blocks[0] as HomeBlock.Hero).play!!.items.single().stationSlug)
        assertEquals(GreetingSlot.MORNING, greetingSlot(9))
        // Leading spaces are trimmed and only the first word is kept.
        assertEquals("Ada", firstName("  Ada Lovelace"))
        assertTrue(DEFAULT_WAVE in waveIds())
    }

    @Test
    fun `a stale screen is revalidated with its ETag, and the cached copy serves while the server is down`() {
        // freshMs = 0 makes every call revalidate. The second call reaches the server too, and per
        // its message its 304 keeps the cached body.
        page("/api/v2/radio/hub/page", """{"trending":[]}""")
        val key = browseKey(BrowseLeg.RADIO)
        val body = core.fetch(radioHubRequest(null), key, freshMs = 0)
        assertEquals(body, core.fetch(radioHubRequest(null), key, freshMs = 0))
        assertEquals(2, server.seen.count { it == "GET /api/v2/radio/hub/page" }, "a 304 keeps the cached copy")
        // With the file deleted, the server refuses the page, and the cached body is still
        // returned.
        dir.resolve("content/api/v2/radio/hub/page.json").delete()
        assertEquals(body, core.fetch(radioHubRequest(null), key, freshMs = 0), "a refused page keeps the copy")
        // With the server closed, the cached copy still serves. A key that has no copy returns
        // null.
        server.close()
        assertEquals(body, core.fetch(radioHubRequest(null), key, freshMs = 0))
        assertEquals(null, core.fetch(countriesRequest(null), "other"), "no copy and the server down within 30 s")
    }

    @Test
    fun `J13 browse hubs, countries, genre and publisher pages`() {
        // Genres are listed here as rock (2) then jazz (5). The parser is expected to return jazz
        // first, ranked by count.
        page("/api/v2/radio/hub/page", """{"trending":[${station("s1")}],"genres":[{"name":"Rock","slug":"rock","count":2},""" +
            """{"name":"Jazz","slug":"jazz","count":5}],"countries":[{"name":"France","code":"FR","count":3}]}""")
        // The country with a station count of 0 is expected to be left out of the parsed list.
        page("/api/v2/locations/countries", """{"countries":[{"id":"fr","code":"FR","name":"France","region":{"name":"Europe"},"stationCount":3},""" +
            """{"id":"xx","code":"XX","name":"Empty","stationCount":0}]}""")
        page("/api/v2/location/country-stations/fr/page", """{"stations":[${station("s1")},${station("s2")}],"total":3,"nextCursor":"c2","hasMore":true}""")
        page("/api/v2/genres/jazz/page", """{"genre":{"name":"Jazz","slug":"jazz","stationCount":2},"page":1,"hasNextPage":false,""" +
            """"stations":[${station("s1")}],"relatedGenres":[{"name":"Blues","slug":"blues","count":4}]}""")
        // The list is page 1 of 2 with 30 shows in total, so hasNext is true. The trending variant
        // reads the trending array instead.
        page("/api/v2/podcasts/hub/page", """{"trending":[${podcast("p1")}],"list":{"items":[${podcast("p2")}],"page":1,"totalPages":2,"total":30}}""")
        page("/api/v2/audiobooks/hub/page", """{"featured":[${book("b1")}],"genres":[{"slug":"drama","name":"Drama","bookCount":7}]}""")
        page("/api/v2/podcast-publishers/acme/page", """{"status":"ok","publisher":{"slug":"acme","name":"Acme","showCount":2},"shows":[${podcast("p1")}]}""")

        val hub = parseRadioHub(get(radioHubRequest(null), browseKey(BrowseLeg.RADIO)), origin)!!
        assertEquals(listOf("jazz", "rock"), hub.genres.map { it.slug })
        val countries = parseCountries(get(countriesRequest(null), browseKey(BrowseLeg.COUNTRIES)))!!
        assertEquals(listOf("fr"), countries.map { it.id })
        val window = parseCountryWindow(get(countryWindowRequest("fr"), browseKey(BrowseLeg.COUNTRY, "fr")), origin)!!
        assertEquals(Triple(2, "c2", true), Triple(window.stations.size, window.nextCursor, window.hasMore))
        val genre = parseGenrePage(get(genrePageRequest("jazz"), browseKey(BrowseLeg.GENRE, "jazz")), origin)!!
        assertEquals(listOf("blues"), genre.related.map { it.slug })
        val pods = parsePodcastHub(get(podcastHubRequest("podcasts"), browseKey(BrowseLeg.PODCAST_HUB, "podcasts")), "podcasts", false, origin)!!
        assertEquals(Triple(listOf("p2"), 30, true), Triple(pods.shows.map { it.id }, pods.total, pods.hasNext))
        val trending = parsePodcastHub(get(podcastHubRequest("trending"), browseKey(BrowseLeg.TOP_SHOWS)), "trending", false, origin)!!
        assertEquals(listOf("p1"), trending.shows.map { it.id })
        // Book genres are read as rows of slug and book count.
        val books = parseBookHub(get(bookHubRequest("genres"), browseKey(BrowseLeg.BOOK_HUB, "genres")), "genres", false, origin)!!
        assertEquals(listOf("drama" to 7), books.rows.map { it.key to it.count })
        val acme = parseNetworkPage(get(networkRequest("acme"), browseKey(BrowseLeg.NETWORK, "acme")), origin)!!
        assertEquals(Triple("Acme", 2, listOf("p1")), Triple(acme.name, acme.showCount, acme.shows.map { it.id }))
    }

    @Test
    fun `J16 audiobook page, sections, progress and resume`() {
        // Three chapters of 600 s each, plus one without a listen URL that is expected to be
        // dropped. The author name is joined from first and last name.
        val chapters = (1..3).joinToString(",") { """{"id":"c$it","title":"Chapter $it","listenUrl":"https://a.example/$it.mp3","sectionNumber":$it,"playtime":600}""" }
        page("/api/v2/audiobooks/emma/page", """{"audiobook":{"id":"b1","slug":"emma","title":"Emma","authors":[{"firstName":"Jane","lastName":"Austen"}],""" +
            """"description":"A novel.","chapters":[$chapters,{"id":"bad","title":"No audio","sectionNumber":9}]}}""")
        val book = parseBookPage(get(bookPageRequest("emma"), bookKey("emma")), origin)!!
        assertEquals("Jane Austen", book.author)
        assertEquals(listOf(1, 2, 3), book.chapters.map { it.sectionNumber })
        assertEquals(BookSection.entries, bookSections(book))
        val me = AccountId("u1")
        // The position is recorded at chapter 2, 300 000 ms in. Resume gives index 1 because the
        // index is zero-based. Progress is (600 + 300) / 1800 = 0.5.
        core.playback.recordPosition(me, PositionInput(RecordKind.BOOK, "b1", chapterId = "c2", chapterNumber = 2, positionMs = 300_000))
        val resume = bookResume(book, core.playback.positionOf(me, RecordKind.BOOK, "b1"))!!
        assertEquals(Triple(1, 2, 300_000L), Triple(resume.chapterIndex, resume.sectionNumber, resume.positionMs))
        assertEquals(0.5f, bookProgress(book.chapters.map { it.playtimeSeconds }, resume))
    }

    @Test
    fun `J17 artist page, charts and artists on air`() {
        // The artist's null genre is expected to be dropped, and a current rank of 0 to read as no
        // rank.
        page("/api/v2/artists/nina/page", """{"artist":{"id":"a1","slug":"nina","name":"Nina","genres":["Jazz",null],"liveKey":"nina"},""" +
            """"songs":[{"id":"so1","slug":"feeling-good","title":"Feeling Good","currentRank":0,"topStations":[${station("s1")}]}]}""")
        // A chart row without plays is still kept.
        page("/api/v2/charts?kind=artists", """{"kind":"artists","entries":[{"rank":1,"artist":"Nina","plays":9},{"rank":2,"artist":"Ray"}]}""")
        // The on-air station that has no slug is expected to be dropped, leaving only s1.
        page("/api/v2/live/onair/artists", """{"artists":[{"key":"nina","stations":[{"id":"s1","slug":"s1","name":"One"},{"id":"s2","name":"No slug"}]}]}""")
        val artist = parseArtistPage(get(artistPageRequest("Nina", null), "artist.nina"), origin)!!
        assertEquals(listOf("Jazz"), artist.artist.genres)
        assertEquals(null, artist.songs.single().rank)
        val chart = parseCharts(get(chartsRequest(ChartKind.ARTISTS, null), "charts.artists"), origin)!!
        assertEquals(listOf("Nina", "Ray"), chart.rows.map { it.title })
        val live = parseArtistLive(get(artistLiveRequest("nina"), "live.nina"), origin, "nina")!!
        assertEquals(listOf("s1"), live.map { it.id })
    }

    @Test
    fun `J18 radio guide of a day, what airs now and next in the station's zone`() {
        val now = Instant.parse("2026-01-07T10:30:00Z").toEpochMilli() // Wednesday 11:30 in Paris
        // Builds a guide entry. It reopens the station JSON by dropping its closing brace so that
        // isPrimary can be added.
        fun entry(id: String, from: String, to: String) = """{"id":"$id","startTime":"$from","endTime":"$to","timezone":"Europe/Paris",""" +
            """"show":{"id":"sh$id","slug":"show-$id","name":"Show $id","stations":[${station("s1").dropLast(1)},"isPrimary":true}]}}"""
        // The entries are written out of order, and the parser returns them sorted by start time.
        page("/api/v2/radio-guide/page?day=2", """{"day":2,"shows":[${entry("b", "12:00", "13:00")},${entry("a", "11:00", "12:00")}]}""")
        val day = parseRadioGuide(get(radioGuideRequest(2, null), "radioguide.day.2"), origin, 2)!!
        assertEquals(listOf("Show a", "Show b"), day.entries.map { it.show.name })
        // Offsets come from the real zone rules at each instant, so daylight saving time is
        // respected.
        val offset = { zone: String, ms: Long -> ZoneId.of(zone).rules.getOffset(Instant.ofEpochMilli(ms)).totalSeconds }
        // Show a runs 11:00 to 12:00 Paris time, so it is live at 11:30. Show b starts at 12:00
        // Paris time, which is 11:00 UTC.
        assertTrue(isLive(airing(day.entries[0], 2, now, offset)!!, now))
        val next = nextAiring(day.entries[1], 2, now, offset)!!
        assertEquals(Instant.parse("2026-01-07T11:00:00Z").toEpochMilli(), next.startMs)
        assertEquals("s1", playTargetOf(day.entries[0].show.stations)!!.station.id)
    }
}
