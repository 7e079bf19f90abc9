package com.talsatix.shared.music

import com.talsatix.shared.catalog.LiveChartRow
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.TrackRow

/** A valid `Screen.Artist` target from the `songSlug`/`artistSlug` fields — the shared
 *  validation backing every "open this song/artist" affordance. Null when no artist
 *  slug is present or it's not a valid catalog slug. */
fun songTarget(songSlug: String?, artistSlug: String?): Screen.Artist? {
    // A missing or invalid artist slug rejects the target. An invalid song slug is only dropped.
    val a = artistSlug?.takeIf { isCatalogSlug(it) } ?: return null
    return Screen.Artist(
        a.lowercase(),
        songSlug?.takeIf { isCatalogSlug(it) }?.lowercase(),
    )
}

/** Now-playing/history link. Exact slug match when the row carries one; else
 *  best-effort title+artist match against the known tracks. */
fun linkedSongTarget(track: TrackRow, known: List<TrackRow>): Screen.Artist? {
    songTarget(track.songSlug, track.artistSlug)?.let { return it }
    // The first match wins. A missing artist on either side counts as empty, so two artist-less
    // rows match on title alone.
    val m = known.firstOrNull {
        it.title.equals(track.title, ignoreCase = true) &&
            (it.artist ?: "").equals(track.artist ?: "", ignoreCase = true)
    } ?: return null
    // The matched row is validated too, so a match without a valid artist slug still gives null.
    return songTarget(m.songSlug, m.artistSlug)
}

/** A chart row knows its artist and often its song → drill the full artist page,
 *  focused on the song for song charts. */
fun chartTarget(row: LiveChartRow, kind: ChartKind): Screen.Artist? = when (kind) {
    ChartKind.SONGS -> songTarget(row.songSlug, row.artistSlug)
    // Artist charts never focus a song, even when the row carries a song slug.
    ChartKind.ARTISTS -> songTarget(null, row.artistSlug)
}

/** Pure resolver of the focused song's index in an artist page for scroll-to-track:
 *  exact song slug match, -1 when not found. Null focus → -1 (artist page opened). */
fun focusIndex(page: ArtistPage, song: String?): Int = if (song != null) {
    // This is an exact, case-sensitive match, and songTarget passes lowercased slugs.
    page.songs.indexOfFirst { it.slug == song }
} else {
    -1
}
