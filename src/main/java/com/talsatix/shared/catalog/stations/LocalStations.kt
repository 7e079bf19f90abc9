package com.talsatix.shared.catalog.stations

import com.talsatix.shared.catalog.CatalogStation as UiCatalogStation
import com.talsatix.shared.nearby.NearbyMatch
import com.talsatix.shared.nearby.NearbyStation
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow

/** Ascending radii (km) the nearby scan widens through: 25 → 50 → 100 → 200 → 400 → 800 km. */
private val NEARBY_RADII_KM = doubleArrayOf(25.0, 50.0, 100.0, 200.0, 400.0, 800.0)

/**
 * Converts the catalog [CatalogStation] to the UI's station type, resolving its logo to an absolute
 * URL against [origin].
 */
fun uiStation(s: CatalogStation, origin: String = "https://stations.example"): UiCatalogStation = UiCatalogStation(
    s.id,
    s.slug,
    s.name,
    "/station/${s.slug}",
    absoluteLogo(s.logo, s.logoVersion, origin),
    s.streamUrl,
    s.codec,
    s.genre,
    s.city,
    s.country,
)

/** Resolves a relative logo path against [origin], adding a `?v=` cache-buster to `/api/logos/` paths. */
private fun absoluteLogo(logo: String?, v: String?, origin: String): String? {
    if (logo.isNullOrBlank()) return null
    // Absolute URLs are returned unchanged and never get a cache-buster.
    if (logo.startsWith("http://") || logo.startsWith("https://")) return logo
    val abs = origin + (if (logo.startsWith("/")) logo else "/$logo")
    // The checks use the original path. For example, "/api/logos/x.png" with v "3" gives
    // ".../api/logos/x.png?v=3". A path that already has a query is left as is.
    return if (v != null && logo.startsWith("/api/logos/") && !logo.contains("?")) "$abs?v=$v" else abs
}

/**
 * Nearby stations straight from the local catalog, near-first. Scans ascending [NEARBY_RADII_KM]
 * radii, keeping the first with at least [limit] results (or the widest one otherwise).
 */
fun StationCatalogReader.nearbyStations(
    lat: Double,
    lon: Double,
    limit: Int,
    origin: String = "https://stations.example",
): List<NearbyStation> {
    if (!ready()) return emptyList()
    var found = emptyList<CatalogStation>()
    // Each query is capped at limit. If no radius fills it, found keeps the 800 km result, which
    // may be short or empty.
    for (r in NEARBY_RADII_KM) {
        found = nearby(lat, lon, r, limit)
        if (found.size >= limit) break
    }
    // A missing distance becomes NaN, so the station is kept rather than dropped.
    return found.map { NearbyStation(uiStation(it, origin), it.distanceKm ?: Double.NaN, NearbyMatch.STATION) }
}

/** Nearby stations from the app-wide [LocalCatalog] reader; empty when no reader is set. */
fun nearbyFromCatalog(lat: Double, lon: Double, limit: Int): List<NearbyStation> =
    LocalCatalog.reader?.nearbyStations(lat, lon, limit) ?: emptyList()

/** Search over the local catalog, mapped to the UI's [SearchRow]. Empty when not ready. */
fun StationCatalogReader.searchRows(
    query: String,
    limit: Int,
    origin: String = "https://stations.example",
): List<SearchRow> {
    if (!ready()) return emptyList()
    // The subtitle joins the non-blank genre and country, as in "Jazz · FR". It is null when both
    // are missing or blank.
    return search(query, limit).map { s ->
        SearchRow(
            ResultKind.STATION,
            s.id,
            s.slug,
            s.name,
            absoluteLogo(s.logo, s.logoVersion, origin),
            listOfNotNull(s.genre, s.country).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { null },
            "/station/${s.slug}",
        )
    }
}

/** A country's station list straight from the local catalog. Empty when the catalog is not ready. */
fun StationCatalogReader.countryStations(
    cc: String,
    limit: Int,
    offset: Int,
    origin: String = "https://stations.example",
): List<UiCatalogStation> =
    if (ready()) byCountry(cc, limit, offset).map { uiStation(it, origin) } else emptyList()

/** A genre's station list straight from the local catalog. Empty when the catalog is not ready. */
fun StationCatalogReader.genreStations(
    slug: String,
    limit: Int,
    origin: String = "https://stations.example",
): List<UiCatalogStation> =
    if (ready()) byGenre(slug, limit).map { uiStation(it, origin) } else emptyList()

/**
 * The catalog station linked to [rbUuid], as a [SearchRow]. Returns null when no station is linked
 * or the catalog isn't ready.
 */
fun StationCatalogReader.linkedRow(
    rbUuid: String,
    origin: String = "https://stations.example",
): SearchRow? {
    if (!ready()) return null
    // Returns null when no station is linked to rbUuid.
    val s = byRbUuid(rbUuid) ?: return null
    return SearchRow(
        ResultKind.STATION,
        s.id,
        s.slug,
        s.name,
        absoluteLogo(s.logo, s.logoVersion, origin),
        listOfNotNull(s.genre, s.country).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { null },
        "/station/${s.slug}",
    )
}
