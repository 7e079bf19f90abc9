package com.talsatix.shared.search

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.sync.SyncRequest

/** Highest page a search request asks for; larger pages are clamped to it. */
const val SEARCH_MAX_PAGE = 50

/** Results per search page. */
const val SEARCH_PAGE_SIZE = 20

/**
 * The search page request for [query] in [tab], or null when the query doesn't normalize to OK
 * (EMPTY/SHORT/INVALID). Query values percent-encode via [pathSegment].
 */
fun searchPageRequest(
    query: String,
    tab: SearchTab,
    page: Int = 1,
    options: SearchOptions = SearchOptions(),
): SyncRequest? {
    val q = normalizeQuery(query)
    // EMPTY, SHORT and INVALID queries never produce a network request.
    if (q.status != QueryStatus.OK) return null
    val params = buildString {
        // The normalized text is encoded here, not the raw input.
        append("?q=").append(pathSegment(q.text))
        tab.kinds?.let { append("&kinds=").append(it) }
        // The page is clamped, so 0 becomes 1 and 75 becomes 50. Page 1 and relevance sort are
        // left as server defaults and never sent.
        val p = page.coerceIn(1, SEARCH_MAX_PAGE)
        if (p > 1) append("&page=").append(p)
        if (options.sort != SearchSort.RELEVANCE) append("&sort=").append(options.sort.param)
        if (options.verified) append("&verified=1")
        options.genre?.let { append("&genre=").append(pathSegment(it)) }
        options.country?.let { append("&country=").append(pathSegment(it)) }
        options.language?.let { append("&language=").append(pathSegment(it)) }
    }
    return catalogGet("/api/v2/search/page$params", null)
}
