package com.talsatix.shared.player.titles

// The artist, normalized once up front. [pad] is the normalized text with a space on each side
// ("" when normalization leaves nothing); [tokens]/[compact] are computed from the same text.
internal class ArtistKey(display: String) {
    internal val pad: String
    internal val tokens: Int
    internal val compact: String

    init {
        val n = normalizeTrack(display)
        // An empty normalization leaves pad "" and tokens 0, not a pad of two bare spaces.
        if (n.isEmpty()) {
            pad = ""; tokens = 0; compact = ""
        } else {
            pad = " $n "; tokens = tokens(n); compact = compactForm(n)
        }
    }
}
