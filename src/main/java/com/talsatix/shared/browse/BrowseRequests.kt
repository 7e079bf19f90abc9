package com.talsatix.shared.browse

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment

/** How long the countries list stays fresh — one day. */
const val COUNTRIES_FRESH_MS: Long = 24L * 60 * 60 * 1000

/** Hard cap on paged genres. */
const val GENRE_MAX_PAGE = 10

/** Stations requested per country window. */
const val COUNTRY_LIMIT = 30

/** Hub pages are clamped to this depth. */
const val HUB_MAX_PAGE = 500

/** The podcasts hub's filter tabs, in hub order. "podcasts"/"trending" have no filter; "genres"/"languages" do. */
val PODCAST_HUB_TABS = listOf("podcasts", "trending", "genres", "languages", "true-crime")

/**
 * The audiobooks hub's filter tabs, in hub order. Only "genres" has an option set;
 * "all", "featured" and "ai-read" take no filter.
 */
val BOOK_HUB_TABS = listOf("all", "featured", "genres", "ai-read")

/** Hub tabs whose filter value names a genre or a language. */
private const val FILTER_TAB = "genres"
/**
 * [FILTER_TAB] is "genres", which is the filtered tab in both hubs.
 */
private const val LANGUAGE_TAB = "languages"

/**
 * Canonical cache key for a browse resource, so every caller that reads or writes
 * the cache agrees on the key.
 */
fun browseKey(leg: BrowseLeg, arg: String? = null): String = when (leg) {
    BrowseLeg.RADIO -> "browse.radio"
    BrowseLeg.COUNTRIES -> "browse.countries"
    // A null arg and an empty one give the same key.
    BrowseLeg.GENRE -> "browse.genre.${arg.orEmpty()}"
    BrowseLeg.COUNTRY -> "browse.country.${arg.orEmpty()}"
    BrowseLeg.PODCAST_HUB -> "browse.podcasts.${arg.orEmpty()}"
    BrowseLeg.BOOK_HUB -> "browse.books.${arg.orEmpty()}"
    // Namespaced networkKey.
    BrowseLeg.NETWORK -> networkKey(arg.orEmpty())
    // Same key as the podcast hub's "trending" tab, so the two legs share one
    // cached payload.
    BrowseLeg.TOP_SHOWS -> "browse.podcasts.trending"
}

/** The radio hub page. */
fun radioHubRequest(etag: String?): SyncRequest = catalogGet("/api/v2/radio/hub/page", etag)

/** The country list. */
fun countriesRequest(etag: String?): SyncRequest = catalogGet("/api/v2/locations/countries", etag)

/** One genre's station page. [page] is clamped 1..[GENRE_MAX_PAGE]. */
fun genrePageRequest(slug: String, page: Int = 1, etag: String? = null): SyncRequest {
    // For example, page 0 becomes 1 and page 99 becomes 10. Page 1 adds no query, so it matches
    // the default URL.
    val clamped = page.coerceIn(1, GENRE_MAX_PAGE)
    val query = if (clamped > 1) "?page=$clamped" else ""
    return catalogGet("/api/v2/genres/${pathSegment(slug)}/page$query", etag)
}

/**
 * One country cursor window (keyset paging). No cursor = first window; [COUNTRY_LIMIT]
 * stations are requested per window.
 */
fun countryWindowRequest(id: String, cursor: String? = null, etag: String? = null): SyncRequest {
    val query = buildString {
        append("?limit=").append(COUNTRY_LIMIT)
        // The limit is always sent, and a cursor is added only after the first window.
        if (cursor != null) append("&cursor=").append(pathSegment(cursor))
    }
    return catalogGet("/api/v2/location/country-stations/${pathSegment(id)}/page$query", etag)
}

/**
 * Joins a hub tab and its optional filter into one route argument, "tab" or "tab:filter".
 */
fun hubArg(tab: String, filter: String? = null): String =
    if (filter.isNullOrEmpty()) tab else "$tab:$filter"

/**
 * Inverse of [hubArg]: splits at the first ':' into tab and filter; an empty filter
 * becomes null, and a null argument is treated as empty.
 */
fun splitHubArg(arg: String?): Pair<String, String?> {
    val text = arg.orEmpty()
    // Only the first ':' splits, so "genres:a:b" gives ("genres", "a:b"). An empty filter from
    // [hubArg] round-trips to null.
    val sep = text.indexOf(':')
    if (sep < 0) return text to null
    val tab = text.substring(0, sep)
    val filter = text.substring(sep + 1)
    return tab to filter.ifEmpty { null }
}

/**
 * Which hub tabs have an option set behind them. Any kind other than the two hubs has
 * no filter set.
 */
fun hubTabHasFilter(kind: BrowseLeg, tab: String): Boolean = when (kind) {
    BrowseLeg.PODCAST_HUB -> tab == FILTER_TAB || tab == LANGUAGE_TAB
    BrowseLeg.BOOK_HUB -> tab == "genres"
    else -> false
}

/** Joins query params into "?a&b", or "" when there are none. */
private fun hubQuery(params: List<String>): String =
    if (params.isEmpty()) "" else params.joinToString(prefix = "?", separator = "&")

/**
 * For example, 0 becomes 1 and 9999 becomes 500.
 */
private fun pageOk(page: Int): Int = page.coerceIn(1, HUB_MAX_PAGE)

/**
 * One page of the podcasts hub. [tab] is clamped to known tabs; [filter] rides only on
 * the two tabs that own one.
 */
fun podcastHubRequest(tab: String, filter: String? = null, page: Int = 1, etag: String? = null): SyncRequest {
    // An unknown tab falls back to "podcasts", which sends no tab param.
    val t = if (tab in PODCAST_HUB_TABS) tab else PODCAST_HUB_TABS.first()
    // A filter is kept only on "genres" or "languages" and only when it is non-empty, so
    // "trending:x" sends no filter.
    val f = filter?.takeIf { it.isNotEmpty() && (t == FILTER_TAB || t == LANGUAGE_TAB) }
    // Only the default tab and filtered tabs are paged; every other tab stays on page 1.
    val p = if (t != PODCAST_HUB_TABS.first() && f == null) 1 else pageOk(page)
    val params = buildList {
        if (t != PODCAST_HUB_TABS.first()) add("tab=$t")
        f?.let { add(if (t == FILTER_TAB) "genre=${pathSegment(it)}" else "language=${pathSegment(it)}") }
        // Page 1 is left out, so the first page has the same URL as an unpaged request.
        if (p > 1) add("page=$p")
    }
    return catalogGet("/api/v2/podcasts/hub/page${hubQuery(params)}", etag)
}

/**
 * One page of the audiobooks hub. "genres" is the only tab that owns an option set; "all",
 * "featured" and "ai-read" ignore one.
 */
fun bookHubRequest(tab: String, filter: String? = null, page: Int = 1, etag: String? = null): SyncRequest {
    val t = if (tab in BOOK_HUB_TABS) tab else BOOK_HUB_TABS.first()
    val f = filter?.takeIf { it.isNotEmpty() && t == FILTER_TAB }
    // "all", "ai-read" and a filtered "genres" are paged; every other tab stays on page 1.
    val p = if (t != BOOK_HUB_TABS.first() && t != "ai-read" && (t != FILTER_TAB || f == null)) 1 else pageOk(page)
    val params = buildList {
        if (t != BOOK_HUB_TABS.first()) add("tab=$t")
        if (f != null) add("genre=${pathSegment(f)}")
        if (p > 1) add("page=$p")
    }
    return catalogGet("/api/v2/audiobooks/hub/page${hubQuery(params)}", etag)
}
