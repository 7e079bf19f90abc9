/*
 * Built by parseStationLive, with onAir null when there is no current song and recent capped at
 * LIVE_RECENT_MAX rows.
 */
package com.talsatix.shared.station

data class StationLiveView(val onAir: TrackRow?, val recent: List<TrackRow>)
