package com.talsatix.shared.sources

/**
 * Outcome of a direct song cover-art lookup ([DeezerDirect]).
 */
sealed interface DirectArt {
    /** A cover URL from a matching track. */
    data class Hit(val url: String) : DirectArt

    /** No matching track with an allowed cover was found. */
    data object Miss : DirectArt

    /** Transient: rate limited, cooling down, budget exhausted, or a transport failure. */
    data object Busy : DirectArt

    /** Disabled by policy, or no policy available. */
    data object Off : DirectArt
}
