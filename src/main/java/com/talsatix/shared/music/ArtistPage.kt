/*
 * Bundles one artist record with a list of songs as a single value.
 */
package com.talsatix.shared.music

data class ArtistPage(val artist: ArtistRecord, val songs: List<ArtistSong>)
