package com.talsatix.shared.music

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.sync.SyncRequest

/** Record-store coordinates (cache keys) — shared per-artist, never per-song. */
fun artistKey(slug: String): String = "artist.$slug"
/**
 * With the default window this gives the same key as the daily chartsRequest.
 */
fun chartsKey(kind: ChartKind, window: ChartWindow = ChartWindow.DAY): String {
    // DAY keeps the base key; other windows key separately.
    return if (window == ChartWindow.DAY) "charts.${kind.wire}" else "charts.${kind.wire}.${window.wire}"
}

/**
 * One request per artist page. `null` for a slug that is not a valid catalog slug.
 */
fun artistPageRequest(slug: String, etag: String?): SyncRequest? =
    if (isCatalogSlug(slug)) {
        // The slug is lowercased before encoding, so "Foo" and "foo" request the same page.
        catalogGet("/api/v2/artists/${pathSegment(slug.lowercase())}/page", etag)
    } else {
        null
    }

/** Unified chart request: `kind` and `window` are left out of the query when SONGS / DAY. */
fun chartsRequest(kind: ChartKind, window: ChartWindow, etag: String?): SyncRequest {
    val q = listOfNotNull(
        if (kind == ChartKind.SONGS) null else "kind=${kind.wire}",
        if (window == ChartWindow.DAY) null else "window=${window.wire}",
    )
    // With SONGS and DAY the URL is the bare "/api/v2/charts", with no trailing "?". Otherwise
    // kind comes before window, e.g. "?kind=<wire>&window=<wire>".
    return catalogGet("/api/v2/charts${if (q.isEmpty()) "" else "?${q.joinToString("&")}"}", etag)
}

/** Daily chart convenience: `chartsRequest(kind, ChartWindow.DAY, etag)`. */
fun chartsRequest(kind: ChartKind, etag: String?): SyncRequest =
    chartsRequest(kind, ChartWindow.DAY, etag)
