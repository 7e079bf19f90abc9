package com.talsatix.shared.show

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment

// Storage key for a show's cached page.
fun showKey(slug: String): String = "show.${slug.lowercase()}.page"

// Storage key for an episode's cached page.
fun episodeKey(podcastSlug: String, episodeSlug: String): String =
    "episode.${podcastSlug.lowercase()}.${episodeSlug.lowercase()}"

/**
 * OTHER sends no sort parameter, which gives the same request as no sort at all.
 */
val ShowSort.param: String?
    get() = when (this) {
        ShowSort.NEWEST -> "newest"
        ShowSort.OLDEST -> "oldest"
        ShowSort.SERIES -> "series"
        ShowSort.OTHER -> null
    }

/* No request for a slug outside the catalog or a page outside 1..MAX_SHOW_PAGE. The etag
 * is passed along with the request. */
fun showPageRequest(slug: String, page: Int, etag: String? = null, sort: ShowSort? = null): SyncRequest? {
    // Page 1 sends no page parameter, and an empty query adds no '?'. Example: page 3 sorted
    // oldest gives "?page=3&sort=oldest".
    if (!isCatalogSlug(slug) || page !in 1..MAX_SHOW_PAGE) return null
    val query = buildList {
        if (page != 1) add("page=$page")
        sort?.param?.let { add("sort=$it") }
    }.joinToString("&").let { if (it.isEmpty()) "" else "?$it" }
    return catalogGet("/api/v2/podcasts/${pathSegment(slug.lowercase())}/page$query", etag)
}

/**
 * Both slugs must pass the catalog check and are lowercased, as in episodeKey.
 */
fun episodePageRequest(podcastSlug: String, episodeSlug: String, etag: String? = null): SyncRequest? {
    if (!isCatalogSlug(podcastSlug) || !isCatalogSlug(episodeSlug)) return null
    return catalogGet(
        "/api/v2/podcasts/${pathSegment(podcastSlug.lowercase())}/episodes/${pathSegment(episodeSlug.lowercase())}/page",
        etag,
    )
}
