package com.talsatix.shared.search

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.bookPath
import com.talsatix.shared.catalog.podcastPath
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.sitePath
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.markBookCover
import com.talsatix.shared.sync.pathSegment

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Null parts are skipped and the rest joined with " · ", so ("Jazz", null, "FR") gives "Jazz ·
 * FR". All-null input gives null, not an empty meta line.
 */
private fun joinMeta(vararg parts: String?): String? =
    parts.filterNotNull().joinToString(" · ").ifEmpty { null }

/** One wire hit → a [SearchRow], dropping unknown kinds and any row lacking an id, slug, or title. Stations carry the
 *  station logo; podcasts and audiobooks carry catalog artwork. A book hit carries the audiobook route + `coverKind`. */
private fun row(o: JsonObject, origin: String): SearchRow? {
    // An unknown or missing kind returns null for the whole hit, so that row is dropped.
    val kind = when (o.text("kind")) {
        "station" -> ResultKind.STATION
        "podcast" -> ResultKind.PODCAST
        "audiobook" -> ResultKind.BOOK
        else -> return null
    }
    val id = o.text("id") ?: return null
    val slug = o.text("slug") ?: return null
    val title = o.text("title") ?: return null
    return when (kind) {
        // When canonicalPath is absent or rejected by sitePath, the station path falls back to
        // "/station/" plus the encoded slug. Only stations read the verified flag.
        ResultKind.STATION -> SearchRow(
            kind, id, slug, title,
            image = stationLogo(o.text("imageUrl"), id, origin),
            meta = joinMeta(o.text("genre"), o.text("country")),
            sitePath = sitePath(o.text("canonicalPath")) ?: "/station/${pathSegment(slug)}",
            verified = o.flag("verified"),
        )
        ResultKind.PODCAST -> SearchRow(
            kind, id, slug, title,
            image = catalogArtwork(o.text("imageUrl"), origin),
            meta = joinMeta(o.text("author"), o.text("category")),
            sitePath = podcastPath(slug),
            verified = false,
        )
        // Book rows never get a meta line, and their cover goes through markBookCover with the
        // hit's coverKind.
        ResultKind.BOOK -> SearchRow(
            kind, id, slug, title,
            image = markBookCover(
                catalogArtwork(o.text("imageUrl"), origin),
                o.text("coverKind"), id, title, null,
            ),
            meta = null,
            sitePath = bookPath(slug),
            verified = false,
        )
    }
}

/** The facet strings at [key]: non-string entries dropped, each trimmed and cut to 200 chars, blanks dropped,
 *  value-deduped, at most 100. */
private fun facetList(o: JsonObject?, key: String): List<Facet> =
    (o?.get(key) as? JsonArray ?: emptyList<JsonElement>())
        .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.take(200)?.takeIf { s -> s.isNotEmpty() }?.let(::Facet) }
        .distinctBy { it.value }
        .take(100)

/**
 * A missing facets object yields three empty lists.
 */
private fun facets(o: JsonObject?): SearchFacets = SearchFacets(
    countries = facetList(o, "countries"),
    genres = facetList(o, "genres"),
    languages = facetList(o, "languages"),
)

/** The current scope's total, summing the station + podcast buckets for ALL; 0 when [totals] is missing. */
private fun total(totals: JsonObject?, tab: SearchTab): Int = when (tab) {
    // Only the station and podcast buckets count, so audiobook hits never add to any tab's total.
    // For example, station 30 and podcast 12 give 42.
    SearchTab.ALL -> totalOf(totals, "station") + totalOf(totals, "podcast")
    SearchTab.RADIO -> totalOf(totals, "station")
    SearchTab.PODCAST -> totalOf(totals, "podcast")
}

/** One bucket's count, floored at 0; 0 when [totals] or the bucket is missing. */
private fun totalOf(totals: JsonObject?, key: String): Int =
    totals?.let { it.int(key) }?.coerceAtLeast(0) ?: 0

/**
 * The `query` echo is REQUIRED (null without it); `totals` is not (absent → 0). Rows that fail `row` drop. `page` is
 * clamped to ≥1. ALL sums the station and podcast buckets.
 */
fun parseSearchPage(body: String, origin: String, tab: SearchTab): SearchPage? {
    // If the body isn't a catalog envelope, the whole page is null.
    val d = catalogData(body) ?: return null
    val query = d.text("query") ?: return null
    // A missing, zero or negative page becomes 1, so -3 gives 1.
    val page = d.int("page")?.coerceAtLeast(1) ?: 1
    val totals = d.obj("totals")
    // Malformed hits drop silently, so rows can be fewer than the page size while the total stays
    // unchanged.
    val rows = d.rows("items").mapNotNull { row(it, origin) }
    return SearchPage(query, page, total(totals, tab), rows, facets(d.obj("facets")))
}
