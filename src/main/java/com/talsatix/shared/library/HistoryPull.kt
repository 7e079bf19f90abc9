/*
 * Turns a server history item into a record kind plus a playable descriptor, or null when it can't
 * be rebuilt. The stream URL is checked first. The item is then shaped by its kind string:
 * station, podcast episode or audiobook chapter. The result is kept only if recentKeyOf on it
 * gives back the same (kind, id) pair as the server entry.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.stationLogo
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.ServerHistoryItem

/**
 * nowMs becomes resolvedAtMs, and origin is passed to the artwork helpers. Null comes back for a
 * rejected URL, an unknown kind or missing linkage.
 */
fun historyPlayable(s: ServerHistoryItem, nowMs: Long, origin: String = "https://catalog.example"): Pair<RecordKind, PlayableItem>? {
    // Only an Ok parse result is accepted; any other result drops the whole item.
    val source = (parseSafeMediaUrl(s.streamUrl) as? SafeMediaUrlResult.Ok)?.url ?: return null
    // Seconds become milliseconds, e.g. 90 gives 90000, and a missing duration stays null.
    val duration = s.durationSeconds?.let { it * 1000L }
    // Kind strings must match exactly; any other value returns null from the function.
    val rebuilt: Pair<RecordKind, PlayableItem> = when (s.kind) {
        "STATION" -> RecordKind.STATION to PlayableItem(
            id = playableId(PlayableKind.RADIO, s.id),
            kind = PlayableKind.RADIO,
            title = s.title, subtitle = s.subtitle, source = source, codec = s.codec,
            artwork = stationLogo(s.artwork, s.slug ?: s.id, origin), durationMs = duration, resolvedAtMs = nowMs,
            stationSlug = s.slug,
        )
        // Server didn't return podcast/book linkage (a thin/unresolvable item):
        // can't rebuild a coherent episode/chapter, so skip rather than enqueue
        // a broken play.
        "EPISODE" -> {
            val podcastId = s.parentId ?: return null
            RecordKind.EPISODE to PlayableItem(
                id = playableId(PlayableKind.PODCAST_EPISODE, s.id),
                kind = PlayableKind.PODCAST_EPISODE,
                title = s.title, subtitle = s.subtitle, source = source,
                artwork = catalogArtwork(s.artwork, origin),
                ref = PlayRef(RecordKind.EPISODE, s.id, parentId = podcastId, podcastSlug = s.podcastSlug, episodeSlug = s.episodeSlug),
                durationMs = duration, resolvedAtMs = nowMs,
            )
        }
        "BOOK" -> {
            // Keep the chapter link: the ref points at the chapter, with the
            // book as its parent.
            val chapterId = s.chapterId ?: return null
            // The chapter number is required because it goes into both the playable id and the
            // ref.
            val chapterNumber = s.chapterNumber ?: return null
            // Here s.id is the book, so recentKeyOf maps ref.parentId back to (BOOK, s.id). The
            // chapter number in the id keeps each chapter's descriptor distinct.
            RecordKind.BOOK to PlayableItem(
                id = playableId(PlayableKind.AUDIOBOOK_CHAPTER, s.id, chapterNumber.toString()),
                kind = PlayableKind.AUDIOBOOK_CHAPTER,
                title = s.title, subtitle = s.subtitle, source = source,
                artwork = catalogArtwork(s.artwork, origin),
                ref = PlayRef(RecordKind.CHAPTER, chapterId, parentId = s.id, chapterNumber = chapterNumber, bookSlug = s.bookSlug),
                durationMs = duration, resolvedAtMs = nowMs,
            )
        }
        else -> return null
    }
    // Drop if even the rebuilt descriptor can't derive the group key.
    return rebuilt.takeIf { recentKeyOf(it.second) == (rebuilt.first to s.id) }
}
