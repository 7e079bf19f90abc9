package com.talsatix.shared.video

/**
 * One resolver response, as classified by parseTrackVideo from its status and body.
 */
sealed interface VideoAnswer {
    /** A validated platform id — 200 with garbage in `videoId` is [Retry], never a guess. */
    data class Found(val id: String) : VideoAnswer

    /** The server found nothing — definitive. */
    data object NotFound : VideoAnswer

    /** Any other status, or a 200 without a valid id. */
    data object Retry : VideoAnswer
}
