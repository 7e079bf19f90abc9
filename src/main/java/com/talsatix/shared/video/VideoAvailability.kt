package com.talsatix.shared.video

import com.talsatix.shared.station.TrackRow

/**
 * Per row. A stored valid id always offers Watch; a search is offered only for the now-playing
 * row when a resolver exists and both artist and title are present.
 */
fun videoAffordance(track: TrackRow, nowPlaying: Boolean, hasResolver: Boolean): VideoAffordance {
    // A valid stored id wins even when the row is not now playing or there is no resolver.
    videoIdOrNull(track.videoId)?.let { return VideoAffordance.Watch(it) }
    val artist = track.artist?.trim().orEmpty()
    val title = track.title.trim()
    // Find carries the trimmed values, so the resolver never receives padding.
    if (!nowPlaying || !hasResolver || artist.isEmpty() || title.isEmpty()) {
        return VideoAffordance.None
    }
    return VideoAffordance.Find(artist, title)
}
