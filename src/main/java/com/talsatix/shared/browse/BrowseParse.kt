/*
 * Turns catalog response bodies into browse models for the radio hub, genre pages, the country
 * list and country station windows. Each parser hands the body to catalogData and returns null
 * when that gives null, then reads fields through the catalog JsonObject helpers. Rows missing a
 * required text field are dropped rather than failing the whole parse. Station rows go through
 * station with the caller's origin, and no negative count reaches the models. Because
 * parseCountries sorts by region, passing its output to countryGroups yields groups in region
 * order.
 */
package com.talsatix.shared.browse

import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.station
import com.talsatix.shared.catalog.text
import kotlinx.serialization.json.JsonObject

// ── parsers ──────────────────

private fun chip(o: JsonObject): GenreChip? {
    // Name and slug are both required; a missing one drops this chip.
    val name = o.text("name") ?: return null
    val slug = o.text("slug") ?: return null
    // A missing count reads as 0, and a negative one is raised to 0, so -3 becomes 0.
    val count = o.int("count") ?: 0
    return GenreChip(name, slug, if (count < 0) 0 else count)
}
private fun List<JsonObject>.chips(): List<GenreChip> = mapNotNull(::chip)
/**
 * Equal counts fall back to name order, so Rock 9, Jazz 5, Blues 5 sort as Rock, Blues, Jazz.
 */
private fun List<GenreChip>.byCount() = sortedWith(compareByDescending<GenreChip> { it.count }.thenBy { it.name })

/** Radio hub envelope → trending + genres (count desc, then name) + countries. */
fun parseRadioHub(body: String, origin: String): RadioHub? {
    val d = com.talsatix.shared.catalog.catalogData(body) ?: return null
    val trending = d.rows("trending").mapNotNull { station(it, origin) }
    val genres = d.rows("genres").chips().byCount()
    // Countries without a name or code are skipped, while regionSlug may stay null.
    val countries = d.rows("countries").mapNotNull { o ->
        HubCountry(
            name = o.text("name") ?: return@mapNotNull null,
            code = o.text("code") ?: return@mapNotNull null,
            regionSlug = o.text("regionSlug"),
            count = ((o.int("count") ?: 0).coerceAtLeast(0)),
        )
    }
    return RadioHub(trending, genres, countries)
}

/** Genre page envelope → info + one stations page + relatedGenres. */
fun parseGenrePage(body: String, origin: String): GenrePage? {
    val d = com.talsatix.shared.catalog.catalogData(body) ?: return null
    val g = d.obj("genre") ?: return null
    // The page defaults to 1 and never drops below it, and related genres keep their response
    // order, unlike the hub's sorted genres.
    return GenrePage(
        name = g.text("name") ?: return null,
        slug = g.text("slug") ?: return null,
        stationCount = (g.int("stationCount") ?: 0).coerceAtLeast(0),
        page = (d.int("page") ?: 1).coerceAtLeast(1),
        hasNext = d.flag("hasNextPage"),
        stations = d.rows("stations").mapNotNull { station(it, origin) },
        related = d.rows("relatedGenres").chips(),
    )
}

/** Countries envelope → rows (stationCount 0 dropped), sorted by region, then name. */
fun parseCountries(body: String): List<CountryRow>? {
    val d = com.talsatix.shared.catalog.catalogData(body) ?: return null
    val out = d.rows("countries").mapNotNull { o ->
        val count = (o.int("stationCount") ?: 0)
        // Countries with a missing, zero or negative station count are left out.
        if (count <= 0) return@mapNotNull null
        CountryRow(
            id = o.text("id") ?: return@mapNotNull null,
            code = o.text("code") ?: return@mapNotNull null,
            name = o.text("name") ?: return@mapNotNull null,
            region = o.obj("region")?.text("name").orEmpty(),
            stationCount = count,
        )
    }
    return out.sortedWith(compareBy({ it.region }, { it.name }))
}

/** Rows grouped under their region, in first-seen order; row order is kept within a group. */
fun countryGroups(rows: List<CountryRow>): List<Pair<String, List<CountryRow>>> =
    rows.groupBy { it.region }.map { it.key to it.value }

/** Country page envelope → window. */
fun parseCountryWindow(body: String, origin: String): CountryWindow? {
    val d = com.talsatix.shared.catalog.catalogData(body) ?: return null
    val stations = d.rows("stations").mapNotNull { station(it, origin) }
    val cursor = d.text("nextCursor")
    // Without a total, the count of stations that parsed is used instead.
    val total = d.int("total")?.coerceAtLeast(0) ?: stations.size
    // The cursor is kept only when hasMore is set, and hasMore holds only when a cursor is also
    // present, so a flag without a cursor yields hasMore false.
    return CountryWindow(
        stations = stations,
        total = total,
        nextCursor = cursor.takeIf { d.flag("hasMore") },
        hasMore = d.flag("hasMore") && cursor != null,
    )
}
