package com.talsatix.shared.car

/**
 * Podcasts — what remote NEXT / PREVIOUS does mid-episode. [EPISODE] moves to the
 * natural next / previous episode; [CHAPTER] seeks between in-episode chapters and
 * degrades to [SKIP] on a chapterless episode; [SKIP] skips within the episode.
 */
enum class RemotePodcast(val wire: String, val label: CarStr) {
    /**
     * Wire values are stored; an unknown or renamed one parses back to SKIP, the default.
     */
    SKIP   ("SKIP",    CarStr.CAR_REMOTE_SKIP),
    EPISODE("EPISODE", CarStr.CAR_REMOTE_EPISODE),
    CHAPTER("CHAPTER", CarStr.CAR_REMOTE_CHAPTER_ELSE_SKIP),
}
