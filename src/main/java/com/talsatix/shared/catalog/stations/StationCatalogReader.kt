/*
 * Reads radio station records from a catalog database through StationCatalogStore and maps each
 * row to CatalogStation. Every query runs inside guarded, so while the enabled callback returns
 * false callers get 0, null or an empty list instead of results. Limits and offsets are clamped
 * before reaching SQL. Genre browsing and nearby search first fetch a bounded candidate set with a
 * coarse SQL filter, then refine it in Kotlin with the genre helpers and the haversine distance.
 */
package com.talsatix.shared.catalog.stations

import com.talsatix.shared.catalogdb.CatalogQueries
import com.talsatix.shared.catalogdb.Catalog_station
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class StationCatalogReader(
    private val store: StationCatalogStore,
    private val enabled: () -> Boolean,
) {
    fun ready(): Boolean = enabled() && store.usable()

    /**
     * The row count is read as a Long and narrowed to Int; a disabled reader reports 0.
     */
    fun count(): Int = guarded { it.rowCount().executeAsOne().toInt() } ?: 0

    fun stationById(id: String): CatalogStation? =
        guarded { it.stationById(id).executeAsOneOrNull()?.toStation() }

    fun byRbUuid(uuid: String): CatalogStation? =
        guarded { it.stationByRb(uuid).executeAsList().firstOrNull()?.toStation() }

    fun rbUuidsOf(stationId: String): List<String>? =
        guarded { it.rbOfStation(stationId).executeAsList() }

    fun byCountry(cc: String, limit: Int, offset: Int = 0): List<CatalogStation> =
        guarded {
            // The country code is normalised, so " de " is queried as "DE"; limit is clamped to
            // 1..500 and a negative offset becomes 0.
            it.byCountry(
                cc = cc.trim().uppercase(),
                value_ = limit.toLong().coerceIn(1, 500),
                value__ = offset.toLong().coerceAtLeast(0),
            ).executeAsList().map { r -> r.toStation() }
        } ?: emptyList()

    /**
     * Genre browse as a post-SELECT tag filter: a LIKE pre-filter narrows to
     * rows that may carry the slug's words, then [genreEntries] via [genreSlug]
     * confirms an entry is EXACTLY the slug.
     */
    fun byGenre(slug: String, limit: Int): List<CatalogStation> {
        val words = slug.trim().lowercase().split('-').filter { it.isNotEmpty() }
        // A slug with no words, such as "--", returns nothing rather than a pattern that would
        // match every row.
        if (words.isEmpty()) return emptyList()
        // Words are joined by wildcards, so "top-40" becomes "%top%40%"; backslash, '%' and '_'
        // are escaped with a backslash before joining.
        val likePattern = words.joinToString("%", prefix = "%", postfix = "%") { w ->
            w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        }
        return guarded {
            // At most GENRE_SCAN rows are pre-filtered, so exact matches beyond that scan are
            // never returned.
            it.byGenreLike(likePattern, GENRE_SCAN.toLong())
                .executeAsList().asSequence()
                .map { row -> row.toStation() }
                .filter { s -> genreEntries(s.genre).any { entry -> genreSlug(entry) == slug } }
                .take(limit.coerceIn(1, GENRE_SCAN))
                .toList()
        } ?: emptyList()
    }

    fun search(query: String, limit: Int = 30): List<CatalogStation> {
        // A query that yields no match expression returns early without touching the database.
        val match = CatalogFold.matchOf(query) ?: return emptyList()
        return guarded {
            it.search(match, limit.toLong().coerceIn(1, 200))
                .executeAsList().map { r -> r.toStation() }
        } ?: emptyList()
    }

    /**
     * Equirectangular bounding-box prefilter (±dLat, ±dLon·1/cos(lat)), then
     * exact haversine. The box is clamped at the poles, where it spans the
     * whole longitude band; across ±180° longitude a wrapped box is queried.
     *
     * The candidate scan is capped (limit × 20, max 4000); candidates beyond
     * the cap are not ranked, so the truly-nearest station can be missed in
     * dense regions.
     */
    fun nearby(lat: Double, lon: Double, radiusKm: Double, limit: Int = 30): List<CatalogStation> {
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || radiusKm <= 0.0) return emptyList()
        // With a 50 km radius, dLat is about 0.45 degrees.
        val dLat = radiusKm / KM_PER_DEGREE
        val minLat = (lat - dLat).coerceAtLeast(-90.0)
        val maxLat = (lat + dLat).coerceAtMost(90.0)
        val cosLat = cos(lat * PI / 180.0)
        // At latitude 60, cos is 0.5, so 50 km needs about 0.9 degrees of longitude; if the box
        // reaches a pole, the whole longitude range is used.
        val dLon = if (cosLat < 1e-6 || maxLat >= 90.0 || minLat <= -90.0) {
            180.0 // pole in view (or clamped): longitude degenerates
        } else {
            min(180.0, radiusKm / (KM_PER_DEGREE * cosLat))
        }
        // For example, limit 30 scans up to 600 candidates and limit 200 scans up to 4000.
        val cap = (limit.toLong().coerceIn(1, 200) * 20).coerceAtMost(4_000L)
        val rows = guarded { q ->
            when {
                dLon >= 180.0 -> q.inBox(minLat, maxLat, -180.0, 180.0, cap).executeAsList()
                // At lon -179.5 with dLon 1, the wrapped box is queried from 179.5 to -178.5, so
                // its first bound exceeds its second.
                lon - dLon < -180.0 -> q.inBoxWrapped(minLat, maxLat, lon - dLon + 360.0, lon + dLon, cap).executeAsList()
                lon + dLon > 180.0 -> q.inBoxWrapped(minLat, maxLat, lon - dLon, lon + dLon - 360.0, cap).executeAsList()
                else -> q.inBox(minLat, maxLat, lon - dLon, lon + dLon, cap).executeAsList()
            }
        } ?: return emptyList()
        return rows
            .mapNotNull { r ->
                val rLat = r.lat ?: return@mapNotNull null
                // Rows without coordinates cannot be ranked and are dropped.
                val rLon = r.lon ?: return@mapNotNull null
                val d = distanceKm(lat, lon, rLat, rLon)
                // The box corners reach beyond the radius, so the exact distance is used to drop
                // them and is stored on the returned station.
                if (d <= radiusKm) r.toStation().copy(distanceKm = d) else null
            }
            .sortedBy { it.distanceKm }
            .take(limit.coerceIn(1, 200))
    }

    private fun <T> guarded(block: (CatalogQueries) -> T): T? =
        if (enabled()) store.read(block) else null

    companion object {
        /**
         * Equals 2π·6371/360, consistent with EARTH_KM.
         */
        private const val KM_PER_DEGREE = 111.195
        private const val EARTH_KM = 6371.0

        /** Great-circle (haversine) distance in km. */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val p1 = lat1 * PI / 180.0
            val p2 = lat2 * PI / 180.0
            val dp = p2 - p1
            // The sin² term makes a difference of 359.5 degrees give the same result as 0.5, so
            // the antimeridian needs no special case.
            val dl = abs(lon2 - lon1) * PI / 180.0
            val a = sin(dp / 2) * sin(dp / 2) +
                cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            // min keeps rounding error from passing a value above 1 to asin.
            return EARTH_KM * 2 * asin(min(1.0, sqrt(a)))
        }
    }

    /**
     * recordingOptOut is true only when the column holds exactly 1.
     */
    private fun Catalog_station.toStation() = CatalogStation(
        id = id,
        slug = slug,
        name = name,
        streamUrl = stream_url,
        logo = logo,
        logoVersion = logo_v,
        genre = genre,
        country = country,
        countryCode = cc,
        language = language,
        state = state,
        city = city,
        callSign = call_sign,
        frequency = frequency,
        lat = lat,
        lon = lon,
        bitrate = bitrate?.toInt(),
        codec = codec,
        listeners = listeners.toInt(),
        recordingOptOut = rec_opt_out == 1L,
    )
}
