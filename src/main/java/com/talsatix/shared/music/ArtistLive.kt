package com.talsatix.shared.music

import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.catalog.text
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

const val ARTIST_LIVE_MAX = 6
const val ARTIST_LIVE_KEY_MAX = 500

/** The on-air request for one artist's key; a blank or oversized key gives no request. */
fun artistLiveRequest(key: String): SyncRequest? {
    // Size is counted in UTF-8 bytes, so 200 three-byte characters (600 bytes) are refused.
    if (key.isBlank() || key.encodeToByteArray().size > ARTIST_LIVE_KEY_MAX) return null
    return catalogGet("/api/v2/live/onair/artists?keys=${pathSegment(key)}", null)
}

/** Live stations for the queried key: null when the body carries no usable data, empty when the
 *  key has no entry, otherwise at most [ARTIST_LIVE_MAX] stations. */
fun parseArtistLive(body: String, origin: String, key: String): List<LiveStation>? {
    val root = catalogData(body) ?: return null
    val buckets = root["artists"] as? JsonArray ?: return null

    // Only an exact key match counts; a missing entry means no stations, not unusable data.
    val entry = buckets.mapNotNull { it as? JsonObject }.firstOrNull { it.text("key") == key }
        ?: return emptyList()

    // Stations lacking slug, id or name are dropped before the cap, so up to six valid ones
    // remain.
    return entry.rows("stations")
        .mapNotNull { station ->
            val slug = station.text("slug") ?: return@mapNotNull null
            val logo = stationLogo(station.text("logo"), slug, origin)
            LiveStation(
                id = station.text("id") ?: return@mapNotNull null,
                slug = slug,
                name = station.text("name") ?: return@mapNotNull null,
                logoUrl = logo,
            )
        }
        .take(ARTIST_LIVE_MAX)
}
