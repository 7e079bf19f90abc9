package com.talsatix.shared.station

/** What we know about the station's lookup, as far as the open attempt needs. */
enum class LookupRead {
    LOADING,       // no answer yet
    OK,            // we have the episode to play
    /**
     * NOT_FOUND, OFFLINE and UNAVAILABLE have same-named values in OpenResult and OpenFail.
     */
    NOT_FOUND,
    OFFLINE,
    UNAVAILABLE,
}
