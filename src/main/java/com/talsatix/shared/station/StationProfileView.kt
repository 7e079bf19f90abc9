package com.talsatix.shared.station

/** The station page's view model. */
data class StationProfileView(
    val nowPlaying: TrackRow? = null,
    val recent: List<TrackRow> = emptyList(),
    val related: List<RelatedStation> = emptyList(),
    val about: String? = null,
    val genres: List<String> = emptyList(),
    val locationLabel: String? = null,
    val canonicalPath: String? = null,
)
