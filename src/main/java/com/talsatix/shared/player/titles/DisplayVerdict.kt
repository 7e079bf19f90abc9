package com.talsatix.shared.player.titles

/**
 * Because the interface is sealed, a when over a verdict, as in verdictName, needs no else branch.
 */
sealed interface DisplayVerdict {
    /** Suppressed — show the station name only: station metadata, a brand, or non-music chatter. */
    data object Station : DisplayVerdict
    /** Structural cleanup of the raw ICY string produced an "Artist - Title" worth showing. */
    data class Trimmed(val artist: String?, val title: String) : DisplayVerdict
    /** Nothing was trimmed; the raw wire string already is the display title. */
    data object AsSent : DisplayVerdict
}
