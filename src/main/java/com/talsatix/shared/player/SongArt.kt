package com.talsatix.shared.player

import com.talsatix.shared.catalog.stationGeneratedLogo
import com.talsatix.shared.station.TrackRow

/**
 * Elige la portada: la de la canción si es https, si no la de la
 * estación, si no el logo generado de la estación.
 */
fun chooseArtwork(
    song: String?,
    station: String?,
    stationId: String?,
    origin: String = "https://stations.example",
): ChosenArt {
    // Only https URLs count. An http song URL falls through to the station image.
    song?.takeIf { it.startsWith("https://") }?.let { return ChosenArt(it, ArtSource.SONG) }
    station?.takeIf { it.startsWith("https://") }?.let { return ChosenArt(it, ArtSource.STATION) }
    // The generated logo is also reported as STATION.
    val generated = stationGeneratedLogo(stationId, origin)
    return if (generated != null) ChosenArt(generated, ArtSource.STATION) else ChosenArt(null, ArtSource.NONE)
}

/** Lo en vivo usa chooseArtwork; lo demás solo la portada https del ítem. */
fun chooseArtworkFor(
    kind: PlayableKind,
    song: String?,
    item: String?,
    stationId: String?,
    origin: String = "https://stations.example",
): ChosenArt {
    return if (kind.isLive) {
        chooseArtwork(song, item, stationId, origin)
    } else {
        // Non-live items ignore the song and stationId, and an https item cover is tagged STATION.
        item?.takeIf { it.startsWith("https://") }?.let { return ChosenArt(it, ArtSource.STATION) }
        ChosenArt(null, ArtSource.NONE)
    }
}

/** Normaliza para comparar el título del aire contra el streamTitle:
 *  minúsculas, solo alfanumérico. */
private fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

/**
 * ¿El streamTitle menciona este tema del aire? Exige el título; si el
 * tema no trae artista, acepta.
 */
fun trackMatchesStream(track: TrackRow, streamTitle: String): Boolean {
    val line = norm(streamTitle)
    val t = norm(track.title)
    // An empty normalized title is rejected, because every line contains "". For example, "Queen -
    // Bohemian Rhapsody" normalizes to "queenbohemianrhapsody", which contains "bohemianrhapsody"
    // and "queen". The order of artist and title is not checked.
    if (t.isEmpty() || !line.contains(t)) return false
    val a = track.artist?.let { norm(it) }.orEmpty()
    return a.isEmpty() || line.contains(a)
}
