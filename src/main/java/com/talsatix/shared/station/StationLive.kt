package com.talsatix.shared.station

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.whole
import com.talsatix.shared.video.videoIdOrNull

import kotlinx.serialization.json.JsonObject

/** Most prior tracks kept in the live recent list. */
const val LIVE_RECENT_MAX = 8

/** An entry with a title is a track row, anything else null. Artwork is
 *  normalized against the stream origin. */
private fun liveTrack(o: JsonObject, origin: String): TrackRow? {
    val title = o.text("title") ?: return null
    return TrackRow(
        title, o.text("artist"), catalogArtwork(o.text("artworkUrl"), origin),
        videoId = videoIdOrNull(o.text("videoId")),
    )
}

/** The now-playing view of a station. Null on a missing data envelope,
 *  version other than 1, or a stationId mismatch. The first recent track is
 *  dropped when its title and artist both match the on-air song. */
fun parseStationLive(body: String, origin: String, stationId: String): StationLiveView? {
    val d = catalogData(body) ?: return null
    // The version must be exactly 1. Both a newer and an older payload are rejected.
    if (d.whole("version") != 1L || d.text("stationId") != stationId) return null
    // Only a "song" entry is on air. Any other kind leaves onAir null.
    val onAir = d.obj("current")?.takeIf { it.text("kind") == "song" }
        ?.let { liveTrack(it, origin) }
    var recent = d.rows("recent").mapNotNull { liveTrack(it, origin) }
    // Dropping the duplicate before take() keeps it from using one of the LIVE_RECENT_MAX places.
    // For example, nine rows with a repeated top still yield eight distinct rows.
    recent.firstOrNull()?.let { top ->
        if (onAir != null && top.title == onAir.title && top.artist == onAir.artist) {
            recent = recent.drop(1)
        }
    }
    return StationLiveView(onAir, recent.take(LIVE_RECENT_MAX))
}
