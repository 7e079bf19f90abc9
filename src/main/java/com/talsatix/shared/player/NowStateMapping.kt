package com.talsatix.shared.player

/**
 * Derive [NowState] from the engine snapshot: a pure synchronous map over the fields already on
 * [PlayerSnapshot]. Returns null when no current item is set or its id maps to no known kind;
 * `recording:` ids are treated as podcast episodes.
 */
fun nowStateOf(s: PlayerSnapshot): NowState? {
    // getOrNull also covers a negative or past-the-end index and an empty queue, so all of these
    // yield null.
    val item = s.items.getOrNull(s.index) ?: return null
    // Ids with no known kind are dropped unless they carry the `recording:` prefix.
    val kind = PlayableKind.ofId(item.mediaId)
        ?: if (item.mediaId.startsWith("recording:")) PlayableKind.PODCAST_EPISODE else return null
    val live = kind.isLive
    return NowState(
        mediaId = item.mediaId,
        kind = kind,
        title = item.title,
        subtitle = item.subtitle,
        artwork = item.artwork,
        playing = s.isPlaying,
        // The error wins over the buffering spinner; buffering is only shown while preparing to play.
        buffering = s.state == SnapState.BUFFERING && s.playWhenReady && !s.error,
        error = s.error,
        ended = s.state == SnapState.ENDED,
        // Live or unknown duration is null.
        durationMs = if (live) null else s.durationMs?.takeIf { it > 0L },
        // Live forbids speed changes.
        speed = if (live) 1.0f else s.speed,
        speedAllowed = !live && s.speedAllowed,
        index = s.index,
        count = s.items.size,
        item = item.own,
        // Subject art is surfaced only for live kinds.
        songArtwork = if (live) s.songArtwork else null,
    )
}

/**
 * The "Up Next" rows for the queue sheet, built from [upNextIndices] and read off the
 * snapshot's [SnapItem]s. Empty when nothing is current.
 */
fun queueRowsOf(s: PlayerSnapshot): List<QueueRow> {
    // Any index outside the list, including on an empty queue, gives no rows before upNextIndices
    // is consulted.
    if (s.index !in s.items.indices) return emptyList()
    return upNextIndices(s.items.size, s.index).map { i ->
        val it = s.items[i]
        // The index is the item's position in the snapshot list, not its row number.
        QueueRow(
            index = i,
            mediaId = it.mediaId,
            title = it.title,
            subtitle = it.subtitle,
            artwork = it.artwork,
        )
    }
}
