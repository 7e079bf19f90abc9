package com.talsatix.shared.nearby

import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.ShelfCard
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.station
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.sync.pathSegment
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs

private const val NEARBY_PATH = "/api/v2/location/nearby-stations/page"

/** Nearby shelf sizes. */
const val NEARBY_STRIP_LIMIT = 12
const val NEARBY_LIST_LIMIT = 30
const val NEARBY_MAX_LIMIT = 60

const val NEARBY_FRESH_MS: Long = 10 * 60 * 1000
const val NEARBY_FIX_TIMEOUT_MS: Long = 10_000
const val NEARBY_LAST_FIX_MAX_AGE_MS: Long = 30 * 60 * 1000

/** Local preference keys. */
const val HOME_STATION_TAB_SETTING = "home.stationTab"
const val NEARBY_USE_SETTING = "nearby.use"
const val NEARBY_POINT_SETTING = "nearby.point"
const val NEARBY_LAST_KEY_SETTING = "nearby.lastKey"

// Rounds half up to whole hundredths.
private fun cents(v: Double): Long = kotlin.math.floor(v * 100.0 + 0.5).toLong()

/**
 * Built from integer cents rather than double formatting, e.g. -5 gives "-0.05".
 */
private fun centsText(c: Long): String {
    if (c == 0L) return "0.00"
    val a = kotlin.math.abs(c)
    return "${if (c < 0) "-" else ""}${a / 100}.${(a % 100).toString().padStart(2, '0')}"
}

/** Rounds a point to 2 dp (never finer). Null when non-finite or out of range. */
fun roundPoint(lat: Double, lng: Double): GeoPoint? {
    // NaN fails every comparison, so the range check alone would let it through.
    if (lat.isNaN() || lng.isNaN() || lat.isInfinite() || lng.isInfinite()) return null
    if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return null
    val la = cents(lat)
    val ln = cents(lng)
    return GeoPoint(if (la == 0L) 0.0 else la / 100.0, if (ln == 0L) 0.0 else ln / 100.0)
}

/** The local-Preferences encoding: "lat,lng", always 2 dp. */
fun pointText(p: GeoPoint): String = "${centsText(cents(p.lat))},${centsText(cents(p.lng))}"

/** Tolerant read-back: anything the encoder wouldn't have written is treated as
 *  no stored point. */
fun parsePoint(text: String?): GeoPoint? {
    // Null, or anything without exactly one comma such as "1,2,3", reads as no point.
    val parts = text?.split(',') ?: return null
    if (parts.size != 2) return null
    val la = parts[0].toDoubleOrNull() ?: return null
    val ln = parts[1].toDoubleOrNull() ?: return null
    // Re-rounding range-checks the value and snaps finer input onto the grid.
    return roundPoint(la, ln)
}

/** Distance reads make sense only when the match named a station or city. */
fun showsDistance(match: NearbyMatch): Boolean =
    match == NearbyMatch.STATION || match == NearbyMatch.CITY

/** Builds the nearby request. `point` null is IP estimate: no coordinate
 *  params leave the client. The coordinate is re-gridded defensively. */
fun nearbyRequest(
    point: GeoPoint?,
    cursor: String?,
    limit: Int,
    etag: String? = null,
): SyncRequest {
    val q = StringBuilder()
    q.append(NEARBY_PATH).append("?").append("order=local")
    // A point that fails roundPoint falls back to the IP estimate, near=auto.
    val p = point?.let { roundPoint(it.lat, it.lng) }
    if (p != null) {
        // pointText always holds exactly one comma, so the split yields two parts.
        val parts = pointText(p).split(',')
        q.append("&lat=").append(parts[0]).append("&lng=").append(parts[1])
    } else {
        q.append("&near=auto")
    }
    // Out-of-range limits are clamped, e.g. 0 becomes 1 and 100 becomes 60.
    q.append("&limit=").append(limit.coerceIn(1, NEARBY_MAX_LIMIT))
    cursor?.let { q.append("&cursor=").append(pathSegment(it)) }
    return catalogGet(q.toString(), etag)
}

/** Distinct cache entry per grid cell. */
fun nearbyCacheKey(point: GeoPoint?): String {
    // An invalid point shares the auto key, matching the request's fallback.
    val p = point?.let { roundPoint(it.lat, it.lng) } ?: return "nearby:auto"
    return "nearby:p:${pointText(p)}"
}

private fun basisOf(s: String?): NearbyBasis? = when (s) {
    "point" -> NearbyBasis.POINT
    "ip" -> NearbyBasis.IP
    "country" -> NearbyBasis.COUNTRY
    "none" -> NearbyBasis.NONE
    else -> null
}

private fun matchOf(s: String?): NearbyMatch = when (s) {
    "station" -> NearbyMatch.STATION
    "city" -> NearbyMatch.CITY
    "region" -> NearbyMatch.REGION
    "country" -> NearbyMatch.COUNTRY
    else -> NearbyMatch.COUNTRY // unknown wire value: least-disclosing read
}

/** Parses one nearby window. Null for a missing version or a missing/unknown
 *  basis. Rows that fail the shared station projection are skipped; missing,
 *  non-finite or negative distances carry NaN. */
fun parseNearbyWindow(body: String, origin: String): NearbyWindow? {
    val d = catalogData(body) ?: return null
    // Only the presence of version is required; its value is unused.
    d.int("version") ?: return null
    val basis = basisOf(d.text("basis")) ?: return null
    val stations = d.rows("stations").mapNotNull { row ->
        val station = station(row, origin) ?: return@mapNotNull null
        // A distance sent as a JSON string, such as "12", is ignored and becomes NaN.
        val km = (row["distanceKm"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.doubleOrNull
        // The abs bound rejects infinities; NaN already fails the km >= 0 test.
        val distance = if (km != null && km >= 0 && abs(km) <= Double.MAX_VALUE) km else Double.NaN
        NearbyStation(station, distance, matchOf(row.text("match")))
    }
    return NearbyWindow(basis, stations, d.text("nextCursor"))
}

private val MILE_COUNTRIES = setOf("US", "GB", "LR", "MM")

/**
 * Null never matches. Codes are upper-cased first, so "us" counts.
 */
fun usesMiles(countryCode: String?): Boolean = countryCode?.uppercase() in MILE_COUNTRIES

/** The rounded distance for display: null for a non-finite or negative input,
 *  `under` below 1 displayed unit, one dp below 10, integer at 10+. */
fun distanceReading(km: Double, countryCode: String?): DistanceReading? {
    if (km.isNaN() || km.isInfinite() || km < 0) return null
    val miles = usesMiles(countryCode)
    val v = if (miles) km * 0.621371192 else km
    if (v < 1) return DistanceReading(under = true, value = 1.0, miles = miles)
    // Values just under 10 can show 10.0, e.g. 9.96 gives 10.0, not 10.
    val shown = if (v < 10) kotlin.math.floor(v * 10 + 0.5) / 10 else kotlin.math.floor(v + 0.5)
    return DistanceReading(under = false, value = shown, miles = miles)
}

/** The nearby station card: place text in the subtitle (city, else country),
 *  with the distance label folded in when given and not blank; it plays when
 *  the station has a playable. */
fun nearbyCard(s: NearbyStation, distance: String?): ShelfCard {
    val place = s.station.city ?: s.station.country
    val subtitle = listOfNotNull(place, distance?.takeIf { it.isNotBlank() })
        .joinToString(" " + "·" + " ").takeIf { it.isNotEmpty() }
    // Without a playable, the card has no play action.
    val action = stationPlayable(s.station, emptyMap())?.let { PlayAction.Now(listOf(it)) }
    return ShelfCard(
        "radio:${s.station.id}",
        s.station.name,
        subtitle,
        s.station.logo,
        true,
        true,
        action,
        s.station.slug,
    )
}

/** Tolerant read-back of the stored preference string; an unknown value falls
 *  back to RANKED. */
fun stationTab(stored: String?): StationTab =
    StationTab.entries.firstOrNull { it.wire == stored } ?: StationTab.RANKED

/** DEVICE only when the OS permission is held and the use flag is "on"; any
 *  other stored value reduces to ESTIMATE. */
fun nearbyMode(hasPermission: Boolean, use: String?): NearbyMode =
    if (hasPermission && use == "on") NearbyMode.DEVICE else NearbyMode.ESTIMATE

/** The use flag written for a completed request: "on" on grant, "off" otherwise. */
fun useSettingAfter(granted: Boolean): String = if (granted) "on" else "off"

/** A stored last good fix is reusable only when within the 30-minute bound. */
fun lastFixUsable(ageMs: Long): Boolean = ageMs in 0..NEARBY_LAST_FIX_MAX_AGE_MS

/** Client-local freshness of a stored window against the injected clock. */
fun nearbyFresh(storedAtMs: Long, nowMs: Long): Boolean {
    val age = nowMs - storedAtMs
    // A negative age, where the clock went back, counts as stale. Exactly 10 minutes is stale too.
    return age in 0 until NEARBY_FRESH_MS
}
