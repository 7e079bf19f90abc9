/*
 * Turns network replies into car screens. Each public fetcher builds a request and runs it through
 * body, which applies a deadline. The reply is parsed only to prove it is usable, and the raw text
 * is returned as a CarScreenPut, either alone or inside a CarOpened together with playables.
 * carFetchHit and carFetchNode pick a single fetcher by kind. carWarmPlan lists which of four hubs
 * are missing or stale in the source, and carWarm fetches those and hands each valid reply to put.
 */
package com.talsatix.shared.car

import com.talsatix.shared.book.bookKey
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.browseKey
import com.talsatix.shared.browse.bookHubRequest
import com.talsatix.shared.browse.genrePageRequest
import com.talsatix.shared.browse.hubArg
import com.talsatix.shared.browse.parseBookHub
import com.talsatix.shared.browse.parseGenrePage
import com.talsatix.shared.browse.parsePodcastHub
import com.talsatix.shared.browse.podcastHubRequest
import com.talsatix.shared.catalog.CATALOG_FRESH_MS
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.nearby.nearbyCacheKey
import com.talsatix.shared.nearby.nearbyRequest
import com.talsatix.shared.nearby.parseNearbyWindow
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showKey
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.stationInfoKey
import com.talsatix.shared.station.stationInfoRequest
import com.talsatix.shared.station.isStationId
import com.talsatix.shared.sync.SyncRequest

/** Deadline for opening a single item. */
const val CAR_OPEN_DEADLINE_MS = 5_000L

/** Deadline for fetching a page. */
const val CAR_PAGE_DEADLINE_MS = 10_000L

/**
 * Upper bound on genre slug length; carFetchGenre rejects longer slugs before building any
 * request.
 */
private const val GENRE_SLUG_MAX = 80

/**
 * Gate shared by every fetcher. A null request, a thrown Exception, a null reply or a late reply
 * all come back as null. Elapsed time comes from the injected clock, so with the default clock {
 * 0L } elapsed is always 0 and the lateness check never trips.
 */
private fun body(
    req: SyncRequest?,
    fetch: (SyncRequest, Long) -> String?,
    deadlineMs: Long,
    clock: () -> Long,
): String? {
    if (req == null) return null
    val started = clock()
    // Exceptions from fetch are swallowed here, so callers never see them and only get null.
    val raw = try {
        fetch(req, deadlineMs)
    } catch (e: Exception) {
        null
    } ?: return null
    // Example: started at 1_000 and finished at 6_500 with a deadline of 5_000 gives 5_500 >
    // 5_000, so the reply is dropped. Exactly 5_000 elapsed is still kept, because the test is
    // strictly greater.
    if (clock() - started > deadlineMs) return null // a reply that arrived too late stays out
    return raw
}

/**
 * Open a station over the network: its info page is fetched and parsed;
 * the raw body is returned as the station-info screen.
 */
fun carFetchStation(
    id: String,
    fetch: (SyncRequest, Long) -> String?,
    deadlineMs: Long = CAR_OPEN_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarOpened? {
    // Ids that fail isStationId are rejected before any request is built.
    if (!isStationId(id)) return null
    // The same arg feeds both the request and stationInfoKey, so the stored screen sits under the
    // key of what was actually fetched.
    val arg = "i/$id"
    val raw = body(stationInfoRequest(arg, null), fetch, deadlineMs, clock)
        ?: return null
    // Parsing only validates the reply; the raw text, not the parsed page, is what gets stored.
    val page = parseStationPage(raw, "https://origin.example") ?: return null
    // If no playable can be built, the whole open fails even though the page parsed.
    val playable = stationPlayable(page.station, emptyMap()) ?: return null
    return CarOpened(
        listOf(playable),
        CarScreenPut(stationInfoKey(arg), raw),
        playable.title,
    )
}

/** Episodes of the show's first page. */
fun carFetchShow(
    slug: String,
    fetch: (SyncRequest, Long) -> String?,
    nowMs: Long,
    deadlineMs: Long = CAR_PAGE_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarOpened? {
    val raw = body(showPageRequest(slug, 1), fetch, deadlineMs, clock)
        ?: return null
    val page = parseShowPage(raw, "https://origin.example") ?: return null
    // Episodes that episodePlayable cannot convert are dropped. An empty result still yields a
    // CarOpened with the screen.
    val items = page.episodes.mapNotNull {
        episodePlayable(page.show.podcast, it, nowMs)
    }
    return CarOpened(items, CarScreenPut(showKey(slug), raw), page.show.podcast.title)
}

/**
 * Checks the slug with isCatalogSlug, fetches the book page, and returns its chapter playables
 * with the raw page under bookKey(slug). Any failed step gives null.
 */
fun carFetchBook(
    slug: String,
    fetch: (SyncRequest, Long) -> String?,
    nowMs: Long,
    deadlineMs: Long = CAR_PAGE_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarOpened? {
    if (!isCatalogSlug(slug)) return null
    val raw = body(bookPageRequest(slug), fetch, deadlineMs, clock)
        ?: return null
    val page = parseBookPage(raw, "https://origin.example") ?: return null
    val chapters = chapterPlayables(page, nowMs)
    return CarOpened(chapters, CarScreenPut(bookKey(slug), raw), page.title)
}

/** Fetch a genre page; only a page that parses is kept. */
fun carFetchGenre(
    slug: String,
    fetch: (SyncRequest, Long) -> String?,
    deadlineMs: Long = CAR_PAGE_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarScreenPut? {
    // Blank slugs and slugs over GENRE_SLUG_MAX characters return null without a fetch.
    if (slug.isBlank() || slug.length > GENRE_SLUG_MAX) return null
    val raw = body(genrePageRequest(slug), fetch, deadlineMs, clock) ?: return null
    // The parse result is discarded; it only decides whether the body is stored.
    parseGenrePage(raw, "https://origin.example") ?: return null
    return CarScreenPut(browseKey(BrowseLeg.GENRE, slug), raw)
}

/** Open a search hit: a radio station, a show or a book. */
fun carFetchHit(
    id: String,
    fetch: (SyncRequest, Long) -> String?,
    nowMs: Long,
    deadlineMs: Long = CAR_OPEN_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarOpened? {
    // Radio ids bypass CarFind and lose their "radio:" prefix before station validation, so
    // "radio:abc" becomes carFetchStation("abc").
    if (PlayableKind.ofId(id) == PlayableKind.RADIO) {
        return carFetchStation(id.removePrefix("radio:"), fetch, deadlineMs, clock)
    }
    val ref = CarFind.parse(id) ?: return null
    return when (ref.kind) {
        ResultKind.PODCAST -> carFetchShow(ref.slug, fetch, nowMs, deadlineMs, clock)
        ResultKind.BOOK -> carFetchBook(ref.slug, fetch, nowMs, deadlineMs, clock)
        // A STATION kind from CarFind yields null; stations open only through the radio-prefixed
        // path above.
        ResultKind.STATION -> null
    }
}

/**
 * Turns each opened playable into a playable CarItem, and all items share one group chosen by the
 * book flag. Blank or null subtitles become no subtitle rather than empty text.
 */
fun carFoundItems(opened: CarOpened, book: Boolean): List<CarItem> {
    val group = CarText.Res(if (book) CarStr.CAR_GROUP_BOOKS else CarStr.CAR_GROUP_EPISODES)
    return opened.items.map { p ->
        CarItem(
            id = p.id,
            title = CarText.Plain(p.title),
            subtitle = p.subtitle?.takeIf { it.isNotBlank() }?.let { CarText.Plain(it) },
            art = carArt(p.kind, p.artwork, p.title),
            playable = true,
            group = group,
        )
    }
}

/** Fetch the nearby-window answer without a location. */
fun carFetchNearby(
    fetch: (SyncRequest, Long) -> String?,
    deadlineMs: Long = CAR_PAGE_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarScreenPut? {
    // No location is passed, and the cache key is also built from null, so the stored answer is
    // the location-free one.
    val raw = body(nearbyRequest(null, null, 30),
        fetch, deadlineMs, clock) ?: return null
    parseNearbyWindow(raw, "https://origin.example") ?: return null
    return CarScreenPut(nearbyCacheKey(null), raw)
}

/**
 * Used by carFetchNode's hub branches: the body is wrapped only when the valid predicate accepts
 * it, and otherwise the result is null.
 */
private fun hubPut(
    key: String,
    request: SyncRequest,
    valid: (String) -> Boolean,
    fetch: (SyncRequest, Long) -> String?,
    deadlineMs: Long,
    clock: () -> Long,
): CarScreenPut? =
    body(request, fetch, deadlineMs, clock)?.takeIf(valid)?.let { CarScreenPut(key, it) }

/**
 * Fetch one collection node. `null` means nothing proven.
 */
fun carFetchNode(
    plan: CarNodeFetch,
    fetch: (SyncRequest, Long) -> String?,
    nowMs: Long,
    deadlineMs: Long = CAR_PAGE_DEADLINE_MS,
    clock: () -> Long = { 0L },
): CarScreenPut? = when (plan.kind) {
    // For show and book nodes the playables are discarded; only the screen put is returned.
    CarNodeFetch.Kind.SHOW -> carFetchShow(plan.arg, fetch, nowMs, deadlineMs, clock)?.screen
    CarNodeFetch.Kind.BOOK -> carFetchBook(plan.arg, fetch, nowMs, deadlineMs, clock)?.screen
    // Category nodes fetch the "genres" hub with plan.arg and validate with the parse flag set to
    // true. The warm-up's top-level hubs pass false instead.
    CarNodeFetch.Kind.PODCAST_CATEGORY -> hubPut(
        browseKey(
            BrowseLeg.PODCAST_HUB,
            hubArg("genres", plan.arg),
        ),
        podcastHubRequest("genres", plan.arg),
        { parsePodcastHub(it, "genres", true, "https://origin.example") != null },
        fetch, deadlineMs, clock,
    )
    CarNodeFetch.Kind.BOOK_GENRE -> hubPut(
        browseKey(
            BrowseLeg.BOOK_HUB,
            hubArg("genres", plan.arg),
        ),
        bookHubRequest("genres", plan.arg),
        { parseBookHub(it, "genres", true, "https://origin.example") != null },
        fetch, deadlineMs, clock,
    )
}

/** What the connect warm-up still needs: the hubs not stored within the last two minutes. */
fun carWarmPlan(source: CarSource, nowMs: Long): List<CarWarm> = listOf(
    CarWarm(
        browseKey(
            BrowseLeg.PODCAST_HUB,
            hubArg("trending"),
        ),
        podcastHubRequest("trending"),
        { parsePodcastHub(it, "trending", false, "https://origin.example") != null },
    ),
    CarWarm(
        browseKey(
            BrowseLeg.PODCAST_HUB,
            hubArg("genres"),
        ),
        podcastHubRequest("genres"),
        { parsePodcastHub(it, "genres", false, "https://origin.example") != null },
    ),
    CarWarm(
        browseKey(
            BrowseLeg.BOOK_HUB,
            hubArg("featured"),
        ),
        bookHubRequest("featured"),
        { parseBookHub(it, "featured", false, "https://origin.example") != null },
    ),
    CarWarm(
        browseKey(
            BrowseLeg.BOOK_HUB,
            hubArg("genres"),
        ),
        bookHubRequest("genres"),
        { parseBookHub(it, "genres", false, "https://origin.example") != null },
    ),
).filter { w ->
    val at = source.screenStoredAt(w.key)
    // A hub stays in the plan if it was never stored, or if its age is negative or at least
    // CATALOG_FRESH_MS. For example, with at = 0, nowMs = CATALOG_FRESH_MS - 1 skips the hub and
    // nowMs = CATALOG_FRESH_MS refetches it.
    at == null || (nowMs - at) !in 0L until CATALOG_FRESH_MS
}

/**
 * The connect warm-up itself: runs [refreshLatest] first, then fetches
 * every hub the plan still needs. Returns how many answers were kept.
 */
fun carWarm(
    source: CarSource,
    fetch: (SyncRequest, Long) -> String?,
    nowMs: Long,
    put: (CarScreenPut) -> Unit,
    refreshLatest: () -> Unit,
    clock: () -> Long = { 0L },
): Int {
    // A failing refreshLatest is ignored, so the hub warm-up still runs.
    try {
        refreshLatest()
    } catch (e: Exception) {
    }
    var kept = 0
    // The plan is computed once from the given nowMs, before any hub is fetched.
    for (w in carWarmPlan(source, nowMs)) {
        // Every hub gets the page deadline; a failed or late fetch skips only that hub.
        val raw = body(w.request, fetch, CAR_PAGE_DEADLINE_MS, clock) ?: continue
        // Replies that fail validation are neither stored nor counted, so kept equals the number
        // of put calls.
        if (w.valid(raw)) {
            put(CarScreenPut(w.key, raw))
            kept++
        }
    }
    return kept
}
