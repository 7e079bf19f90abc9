package com.talsatix.shared.video

/** What a track row offers for video. Just data — no drawables, no strings. */
sealed interface VideoAffordance {
    /** Watch in app with the stored, validated id. */
    data class Watch(val id: String) : VideoAffordance

    /** Ask the resolver by the named song. */
    data class Find(val artist: String, val title: String) : VideoAffordance

    /**
     * No stored id, and a search is not permitted for this row.
     */
    data object None : VideoAffordance
}
