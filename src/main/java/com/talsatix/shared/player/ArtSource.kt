package com.talsatix.shared.player

// Where the artwork comes from: the song's cover, the station logo, or none.
enum class ArtSource { SONG, STATION, NONE }
