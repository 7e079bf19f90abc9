package com.talsatix.shared.car

import com.talsatix.shared.book.bookKey
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.browse.GenrePage
import com.talsatix.shared.browse.HubPage
import com.talsatix.shared.browse.HubRow
import com.talsatix.shared.browse.RadioHub
import com.talsatix.shared.browse.browseKey
import com.talsatix.shared.browse.hubArg
import com.talsatix.shared.browse.parseBookHub
import com.talsatix.shared.browse.parseGenrePage
import com.talsatix.shared.browse.parsePodcastHub
import com.talsatix.shared.browse.parseRadioHub
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogLeg
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.HomePage
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.catalog.parseHomePage
import com.talsatix.shared.catalog.parseSurfCards
import com.talsatix.shared.catalog.screenKey
import com.talsatix.shared.catalog.stations.nearbyFromCatalog
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.library.LatestCache
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.decodeLatestCache
import com.talsatix.shared.library.recentKeyOf
import com.talsatix.shared.library.rfc3339Ms
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.NearbyWindow
import com.talsatix.shared.nearby.nearbyCacheKey
import com.talsatix.shared.nearby.parseNearbyWindow
import com.talsatix.shared.nearby.parsePoint
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.decodeLastPlayed
import com.talsatix.shared.player.storedAnchor
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showKey
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind

/**
 * Nearby's cache key for the tree root ([nearbyCacheKey] of no coordinates).
 */
internal val NEARBY_AUTO_KEY = nearbyCacheKey(null)

/**
 * Prefix for point-discovery keys.
 */
private const val NEARBY_POINT_KEY_PREFIX = "nearby:p:"

/**
 * Car Mode's data composition: every list the head unit shows.  Library
 * rows, history and downloads via the generic [CarSource]; screen bodies parsed from
 * the source's cached screens.
 */
class CarData(
    val source: CarSource,
    val nowMs: Long,
    val origin: String = "https://streamhost.example",
) {
    /**
     * Kotlin's getOrPut treats a key mapped to null as absent, so a missing position is asked of
     * the source again on every call; only found positions are read once.
     */
    private val positions = HashMap<Pair<RecordKind, String>, PositionInput?>()

    val favouriteStations: List<LibraryRow> by lazy { source.favouriteStations().filter { !it.title.isNullOrBlank() } }
    val favouriteBooks: List<LibraryRow> by lazy { source.favouriteBooks().filter { !it.title.isNullOrBlank() } }
    val subscriptions: List<LibraryRow> by lazy { source.subscriptions().filter { !it.title.isNullOrBlank() } }
    /**
     * Built from the unfiltered subscriptions, so it also holds ids whose rows have blank titles
     * and are hidden from the subscriptions list.
     */
    val followedIds: Set<String> by lazy { source.subscriptions().map { it.id }.toSet() }
    val queue: List<PlayableItem> by lazy { source.queue() }
    /**
     * Drops everything up to and including the anchor index. For example, an anchor of 2 yields
     * the queue from index 3 on. The lazy lastPlayed below is read here on first use, so
     * declaration order doesn't matter.
     */
    val upNext: List<PlayableItem> by lazy { queue.drop(storedAnchor(queue, lastPlayed) + 1) }
    val lastPlayed: PlayableItem? by lazy { decodeLastPlayed(source.deviceSetting("playback.last"))?.item }
    val recents: List<RecentEntry> by lazy { source.recents() }
    /**
     * Newest first. downloadedIds is taken from this list, so it matches the rows shown.
     */
    val downloads: List<DownloadRow> by lazy { source.downloads().sortedByDescending { it.addedAtMs } }
    val downloadedIds: Set<String> by lazy { downloads.map { it.item.id }.toSet() }

    /** The cached Home page. */
    val home: HomePage? by lazy { source.screen(screenKey(CatalogLeg.HOME_PAGE))?.let { parseHomePage(it, origin) } }

    /** The cached Radio hub screen. */
    val hub: RadioHub? by lazy {
        source.screen(browseKey(BrowseLeg.RADIO))?.let { parseRadioHub(it, origin) }
    }

    // ---- Discovery (cached-only; cold cache -> an empty list) ----

    /** Popular podcasts (the "trending" podcast hub tab). */
    val topShows: List<CatalogPodcast> by lazy {
        podcastHub("trending", null)?.shows ?: emptyList()
    }

    /** Podcast category index (the "genres" podcast hub tab), blanks dropped. */
    val podcastCategories: List<HubRow> by lazy {
        (podcastHub("genres", null)?.rows ?: emptyList())
            .filter { it.key.isNotBlank() && it.name.isNotBlank() }
    }

    /** Popular books (the "featured" book hub tab). */
    val popularBooks: List<CatalogBook> by lazy {
        bookHub("featured", null)?.books ?: emptyList()
    }

    /** Book genre index (the "genres" book hub tab), blanks dropped. */
    val bookGenres: List<HubRow> by lazy {
        (bookHub("genres", null)?.rows ?: emptyList())
            .filter { it.key.isNotBlank() && it.name.isNotBlank() }
    }

    /**
     * A non-null filter tells the parser it is reading one filtered category page rather than the
     * tab's index.
     */
    private fun podcastHub(tab: String, filter: String?): HubPage? =
        source.screen(browseKey(BrowseLeg.PODCAST_HUB, hubArg(tab, filter)))
            ?.let { parsePodcastHub(it, tab, filter != null, origin) }

    private fun bookHub(tab: String, filter: String?): HubPage? =
        source.screen(browseKey(BrowseLeg.BOOK_HUB, hubArg(tab, filter)))
            ?.let { parseBookHub(it, tab, filter != null, origin) }

    /** One podcast category of the "genres" tab, filtered by [slug]. */
    fun podcastCategoryPage(slug: String): HubPage? = podcastHub("genres", slug)

    /** One book genre of the "genres" tab, filtered by [slug]. */
    fun bookGenrePage(slug: String): HubPage? = bookHub("genres", slug)

    /** Latest episodes (`latest.cache.v1`). */
    val latest: LatestCache? by lazy {
        decodeLatestCache(source.setting("latest.cache.v1"))
    }

    /** The Surf feed: the stored wave's screen, else the default Surf screen, else the first cached
     * wave, parsed by [parseSurfCards] with an empty allowlist and capped at [SURF_FEED_MAX]. */
    val surfFeed: List<CatalogStation> by lazy {
        // A blank stored wave counts as none, so the default Surf screen is tried next.
        val wave = source.deviceSetting("home.wave")?.takeIf { it.isNotBlank() }
        ((wave?.let { source.screen(screenKey(CatalogLeg.SURF, it)) })
            ?: source.screen(screenKey(CatalogLeg.SURF))
            ?: waveIds().firstNotNullOfOrNull { source.screen(screenKey(CatalogLeg.SURF, it)) })
            ?.let { parseSurfCards(it, origin, skip = emptySet(), limit = SURF_FEED_MAX) }
            ?: emptyList()
    }

    /** The cached nearby window for the last nearby key or the auto key, or null when none has
     * a basis and stations. */
    val nearby: NearbyWindow? by lazy {
        val last = source.deviceSetting("nearby.lastKey")?.takeIf { it.isNotEmpty() }
        // An empty last key is skipped, and distinct avoids parsing the same screen twice when the
        // last key is the auto key. A window with no basis or no stations falls through to the
        // next key.
        listOfNotNull(last, NEARBY_AUTO_KEY).distinct()
            .firstNotNullOfOrNull { key ->
                source.screen(key)?.let { parseNearbyWindow(it, origin) }
                    ?.takeIf { it.basis !== NearbyBasis.NONE && it.stations.isNotEmpty() }
            }
    }

    /** The stored fix: `nearby.point`, else the point encoded in a `nearby:p:` last key; null
     * otherwise. */
    private val storedPoint: GeoPoint? by lazy {
        // A blank or unparseable nearby.point falls back to the point after the "nearby:p:" prefix
        // of the last key.
        parsePoint(source.deviceSetting("nearby.point")?.takeIf { it.isNotBlank() })
            ?: source.deviceSetting("nearby.lastKey")
                ?.takeIf { it.startsWith("nearby:p:") }
                ?.let { parsePoint(it.removePrefix("nearby:p:")) }
    }

    /** Nearby stations: the cached window first; failing that the catalog-local list at the
     * stored fix. */
    val nearbyCar: CarNearby by lazy {
        val cached = nearby?.stations
        // "cache", "catalog" and "none" label where the list came from. The catalog fallback runs
        // only when the cached window has no stations.
        if (!cached.isNullOrEmpty()) {
            CarNearby("cache", cached)
        } else {
            val p = storedPoint
            // Without a stored fix there is nothing to search around, so the result is "none".
            val fb = if (p != null) nearbyFromCatalog(p.lat, p.lng, limit = 30) else emptyList()
            if (fb.isNotEmpty()) CarNearby("catalog", fb) else CarNearby("none", emptyList())
        }
    }

    /** Whether the screen should fetch nearby itself: no stations to show and no cached auto-key
     * screen. */
    val nearbyNeedsFetch: Boolean by lazy { nearbyCar.stations.isEmpty() && source.screen(NEARBY_AUTO_KEY) == null }

    /** The cached play position for [kind] and [id], read from the source once and remembered. */
    fun position(kind: RecordKind, id: String): PositionInput? =
        positions.getOrPut(kind to id) { source.position(kind, id) }

    /** The stored position for [item]; for an audiobook chapter only when it belongs to that chapter. */
    fun positionOf(item: PlayableItem): PositionInput? {
        // Items with no recent key have no stored position.
        val key = recentKeyOf(item) ?: return null
        val p = position(key.first, key.second) ?: return null
        // A position with no chapterId applies to any chapter. One that names a chapter must match
        // this item's ref, or it belongs to a different chapter of the book.
        if (item.kind == PlayableKind.AUDIOBOOK_CHAPTER && p.chapterId != null) {
            if (p.chapterId != item.ref?.id) return null
        }
        return p
    }

    /** The cached genre page for [slug]; null on a cold cache. */
    fun genrePage(slug: String): GenrePage? = source.screen(browseKey(BrowseLeg.GENRE, slug))
        ?.let { parseGenrePage(it, origin) }

    /** The podcast show screen for [slug], parsed by the canonical [parseShowPage]; null on a
     * cold cache. */
    fun showPage(slug: String): ShowPage? = source.screen(showKey(slug))
        ?.let { parseShowPage(it, origin) }

    /** Episodes for a library row, newest first, or null when it can't be podcast-hydrated (no
     * slug, non-catalog slug, or cold show cache). */
    fun showEpisodes(row: LibraryRow): List<PlayableItem>? = row.slug?.let { showEpisodes(it) }

    fun showEpisodes(slug: String): List<PlayableItem>? {
        // Non-catalog slugs are rejected before the show cache is read.
        if (!isCatalogSlug(slug)) return null
        val feed = showPage(slug) ?: return null
        return feed.episodes
            .mapNotNull { ep ->
                val item = episodePlayable(feed.show.podcast, ep, nowMs) ?: return@mapNotNull null
                // rfc3339Ms may give null; those episodes sort last via Long.MIN_VALUE.
                // sortedByDescending is stable, so ties keep feed order.
                Pair(rfc3339Ms(ep.publishedAt), item)
            }
            .sortedByDescending { it.first ?: Long.MIN_VALUE }
            .map { it.second }
    }

    /** The audiobook screen for [slug], parsed by the canonical [parseBookPage]; null on a cold
     * cache. */
    fun bookPage(slug: String): BookPage? = source.screen(bookKey(slug))
        ?.let { parseBookPage(it, origin) }

    /** The cached now-playing title ("artist – title" when the artist is known) by station id,
     * from the Home page. */
    val liveSongs: Map<String, String> by lazy {
        val out = HashMap<String, String>()
        for (h in home?.live?.hot ?: emptyList()) {
            // Entries without a title are left out entirely, even if an artist is known.
            val title = h.nowTitle?.takeIf { it.isNotBlank() } ?: continue
            // A later hot entry for the same station id overwrites an earlier one. The artist is
            // joined to the title with an en dash.
            out[h.station.id] = h.nowArtist?.takeIf { it.isNotBlank() }?.let { "$it – $title" } ?: title
        }
        out
    }

    /**
     * Browse genres: the cached hub's `genres`, falling back to the Home page's non-country world
     * tiles that carry a genre slug, so a cold Radio cache doesn't empty the tab.
     */
    val genres: List<GenreChip> by lazy {
        // The Home fallback is used only when the hub gives no genre with a non-blank slug,
        // including a cold Radio cache.
        val hubGenres = hub?.genres?.filter { it.slug.isNotBlank() }.orEmpty()
        if (hubGenres.isNotEmpty()) hubGenres
        else home?.live?.world.orEmpty()
            .filter { it.type != "country" && !it.genreSlug.isNullOrBlank() }
            .map { GenreChip(it.label, it.genreSlug ?: "", it.stationCount) }
            .distinctBy { it.slug }
    }

    companion object {
        /**
         * Upper bound on Surf cards passed to parseSurfCards.
         */
        const val SURF_FEED_MAX = 50
    }
}
