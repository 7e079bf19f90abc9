package com.talsatix.shared.station

import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment

/**
 * Request builders and cache keys for the station read API.
 *
 * Slugs and ids are validated before use and passed through [pathSegment] into the request path.
 */

/** The public station id shape: an alphanumeric first character, at most 120 characters in all. */
private val STATION_ID = Regex("[A-Za-z0-9][A-Za-z0-9._~:-]{0,119}")

/** Whether [raw] is a valid catalog entity slug. */
fun isStationSlug(raw: String): Boolean = isCatalogSlug(raw)

/**
 * The stable cache key for a standalone station leg: `station.<slug>.<leg>`, with both parts
 * lowercased.
 */
fun stationKey(slug: String, leg: StationLeg): String = "station.${slug.lowercase()}.${leg.name.lowercase()}"

/** The station page request (GET, no body). */
fun stationPageRequest(
    slug: String,
    etag: String?,
): SyncRequest = catalogGet("/api/v2/stations/${pathSegment(slug.lowercase())}/page", etag)

/** The station profile request (GET, no body). */
fun stationProfileRequest(
    slug: String,
    etag: String?,
): SyncRequest = catalogGet("/api/v2/stations/${pathSegment(slug.lowercase())}/profile", etag)

/** Whether [raw] matches the public station id shape and is not a local RB id. */
fun isStationId(raw: String): Boolean = !isRbLocalId(raw) && STATION_ID.matches(raw)

/**
 * Canonicalises a station's slug or id into one argument: `s/<slug>` when the slug is valid,
 * otherwise `i/<id>` when the id is valid. The slug is checked first. Returns null when neither is
 * valid.
 */
fun stationInfoArg(
    slug: String?,
    id: String?,
): String? {
    return when {
        // The slug wins when both are valid. It is lowercased here so the argument matches the
        // lowercased keys and paths built from it; an id keeps its case.
        slug != null && isStationSlug(slug) -> "s/${slug.lowercase()}"
        id != null && isStationId(id) -> "i/$id"
        else -> null
    }
}

/**
 * The cache key for a [stationInfoArg] argument. An `s/` argument reuses the slug's page key
 * ([stationKey]); any other argument gets `station.id.<id>.page`.
 */
fun stationInfoKey(arg: String): String =
    if (arg.startsWith("s/")) {
        // Expects an argument from stationInfoArg: any argument not starting with "s/" falls to
        // the id key, and one shorter than two characters throws. For example, "s/abc" gives
        // "station.abc.page".
        stationKey(arg.substring(2), StationLeg.PAGE)
    } else {
        "station.id.${arg.substring(2)}.page"
    }

/**
 * Builds the station page request (GET, no body) for a [stationInfoArg] argument. An `s/` argument
 * goes through [stationPageRequest]; an `i/` argument requests the page by id. Returns null when the
 * argument is malformed or its slug or id fails validation.
 */
fun stationInfoRequest(
    arg: String,
    etag: String?,
): SyncRequest? {
    // Requires a one-character prefix, a slash and at least one more character, so "s/" alone is
    // rejected and the index reads below stay in range.
    if (arg.length < 3 || arg[1] != '/') return null
    val value = arg.substring(2)
    // The value is validated again because the argument is a plain string and need not come from
    // stationInfoArg.
    return when (arg[0]) {
        's' -> if (isStationSlug(value)) stationPageRequest(value, etag) else null
        'i' -> if (isStationId(value)) catalogGet("/api/v2/stations/${pathSegment(value)}/page", etag) else null
        else -> null
    }
}

/** The station-live leg request (GET, no body); null unless [id] passes [isStationId]. */
fun stationLiveRequest(id: String): SyncRequest? =
    if (isStationId(id)) catalogGet("/api/v2/stations/${pathSegment(id)}/live", null) else null

/** The station-schedule leg request (GET, no body), with the same id validation. */
fun stationScheduleRequest(id: String): SyncRequest? =
    if (isStationId(id)) catalogGet("/api/v2/stations/${pathSegment(id)}/schedule", null) else null
