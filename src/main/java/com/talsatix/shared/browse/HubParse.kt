/*
 * Turns a catalog response body into a HubPage for podcast or book hub tabs. Each parser unwraps
 * the body with catalogData and branches on the tab name. Fixed tabs read one named card array,
 * and unfiltered facet tabs build HubRow lists. Filtered or other tabs read a paged list through
 * window. Null comes back when catalogData yields nothing or a paged tab has no list object.
 */
package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.book
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.podcast
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import kotlinx.serialization.json.JsonObject

// Paging stops after page 500 even if the server reports more pages.
private fun JsonObject.window(): Window? {
    val list = obj("list") ?: return null
    // A missing page becomes 1, and values below 1 are raised to 1.
    val page = list.int("page")?.coerceAtLeast(1) ?: 1
    // Without totalPages the count is 1, so hasNext ends up false.
    val totalPages = list.int("totalPages") ?: 1
    val items = list.rows("items")
    // Total falls back to the item count when absent. Page 2 of 4 gives hasNext true, and page 4
    // of 4 gives false.
    return Window(items, list.int("total")?.coerceAtLeast(0) ?: items.size, page, page < totalPages && page < HUB_MAX_PAGE)
}

/**
 * Entries lacking the key field are dropped. A missing name becomes empty, and a missing or
 * negative count becomes 0.
 */
private fun List<JsonObject>.facets(key: String, countKey: String): List<HubRow> = mapNotNull { f ->
    HubRow(f.text(key) ?: return@mapNotNull null, f.text("name").orEmpty(), f.int(countKey)?.coerceAtLeast(0) ?: 0)
}

fun parsePodcastHub(body: String, tab: String, filtered: Boolean, origin: String): HubPage? {
    // Rows that podcast turns into null are left out.
    fun cards(rows: List<JsonObject>): List<CatalogPodcast> = rows.mapNotNull { podcast(it, origin) }

    fun listed(data: JsonObject): HubPage? {
        val w = data.window() ?: return null
        val heading = data.obj("filter")?.obj("genre")?.text("name")
        return HubPage(tab, shows = cards(w.items), heading = heading, total = w.total, page = w.page, hasNext = w.hasNext)
    }

    val d = catalogData(body) ?: return null
    return when (tab) {
        "trending" -> HubPage(tab, shows = cards(d.rows("trending")))
        "true-crime" -> HubPage(tab, shows = cards(d.rows("trueCrime")))
        "genres" -> if (filtered) listed(d) else HubPage(tab, rows = d.rows("categories").facets("slug", "count"))
        "languages" -> if (filtered) listed(d) else HubPage(tab, rows = d.rows("languages").facets("code", "count"))
        else -> listed(d)
    }
}

fun parseBookHub(body: String, tab: String, filtered: Boolean, origin: String): HubPage? {
    fun cards(rows: List<JsonObject>): List<CatalogBook> = rows.mapNotNull { book(it, origin) }

    fun listed(data: JsonObject): HubPage? {
        val w = data.window() ?: return null
        val heading = data.obj("filter")?.obj("genre")?.text("name")
        return HubPage(tab, books = cards(w.items), heading = heading, total = w.total, page = w.page, hasNext = w.hasNext)
    }

    val d = catalogData(body) ?: return null
    return when (tab) {
        "featured" -> HubPage(tab, books = cards(d.rows("featured")))
        "genres" -> if (filtered) listed(d) else HubPage(tab, rows = d.rows("genres").facets("slug", "bookCount"))
        else -> listed(d)
    }
}
