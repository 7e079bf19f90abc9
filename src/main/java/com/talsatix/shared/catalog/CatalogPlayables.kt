/*
 * Turns catalog stations, podcast episodes and book chapters into PlayableItem values for the
 * player, and drops any whose URL is not accepted by parseSafeMediaUrl. Each builder makes an id
 * with playableId from its kind and catalog id. Episodes and chapters also get a PlayRef back to
 * their catalog record and a duration in milliseconds. Book chapters all pass through one
 * filter-and-cap step, so an index from bookStartIndex points into the list that chapterPlayables
 * returns.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

/**
 * Any parse result other than Ok, including errors for a null or bad string, becomes null.
 */
private fun safe(raw: String?): SafeMediaUrl? = (parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok)?.url

/** Falls back to the pool entry with the same station id when the station's own stream URL is not safe. */
fun stationPlayable(station: CatalogStation, pool: Map<String, CatalogStation>): PlayableItem? {
    val source = safe(station.streamUrl)
        ?: safe(pool[station.id]?.streamUrl)
        ?: return null
    // With city "Oslo" and no country this gives "Oslo". With neither, the empty join becomes null
    // and the genre is used.
    val subtitle = listOfNotNull(station.city, station.country).joinToString(", ").ifEmpty { null }
        ?: station.genre
    val kind = PlayableKind.RADIO
    return PlayableItem(
        id = playableId(kind, station.id),
        kind = kind,
        title = station.name,
        subtitle = subtitle,
        source = source,
        codec = station.codec,
        artwork = station.logo,
        stationSlug = station.slug,
    )
}

/** Builds an episode item; the duration hint is the episode's seconds scaled to milliseconds. */
fun episodePlayable(
    podcast: CatalogPodcast,
    episode: CatalogEpisode,
    resolvedAtMs: Long,
): PlayableItem? {
    val source = safe(episode.audioUrl) ?: return null
    val kind = PlayableKind.PODCAST_EPISODE
    return PlayableItem(
        id = playableId(kind, episode.id),
        kind = kind,
        title = episode.title,
        subtitle = podcast.title,
        source = source,
        artwork = episode.image ?: podcast.image,
        ref = PlayRef(
            kind = RecordKind.EPISODE,
            id = episode.id,
            parentId = podcast.id,
            podcastSlug = podcast.slug,
            episodeSlug = episode.slug,
        ),
        durationMs = episode.durationSeconds?.let { it * 1000L },
        resolvedAtMs = resolvedAtMs,
    )
}

private fun chapterItem(book: BookPage, chapter: BookChapter, resolvedAtMs: Long): PlayableItem? {
    val source = safe(chapter.listenUrl) ?: return null
    val kind = PlayableKind.AUDIOBOOK_CHAPTER
    return PlayableItem(
        id = playableId(kind, book.id, chapter.sectionNumber.toString()),
        kind = kind,
        title = chapter.title,
        subtitle = book.title,
        source = source,
        artwork = book.cover,
        ref = PlayRef(
            kind = RecordKind.CHAPTER,
            id = chapter.id,
            parentId = book.id,
            chapterNumber = chapter.sectionNumber.toLong(),
            bookSlug = book.slug,
        ),
        durationMs = chapter.playtimeSeconds?.let { it * 1000L },
        resolvedAtMs = resolvedAtMs,
    )
}

/** Chapters that have a safe listen URL, capped at 500. */
private fun playableChapters(book: BookPage, resolvedAtMs: Long): List<Pair<BookChapter, PlayableItem>> =
    book.chapters.mapNotNull { c -> chapterItem(book, c, resolvedAtMs)?.let { c to it } }.take(500)

fun chapterPlayables(book: BookPage, resolvedAtMs: Long): List<PlayableItem> =
    playableChapters(book, resolvedAtMs).map { it.second }

/**
 * Index of the chapter to start from: by stored chapterId, else by chapterNumber;
 * falls back to the first chapter when nothing matches.
 */
fun bookStartIndex(book: BookPage, stored: StoredPosition?): Int {
    val input = stored?.input ?: return 0
    // The timestamp is irrelevant here. Going through the same filter and 500 cap keeps this
    // list's indexes equal to those of chapterPlayables.
    val chapters = playableChapters(book, 0L).map { it.first } // order-only pass
    val byId = input.chapterId?.let { id -> chapters.indexOfFirst { it.id == id } } ?: -1
    if (byId >= 0) return byId
    // A stored chapterNumber with no match gives -1 from indexOfFirst, which maxOf turns into 0.
    // With no chapterNumber, control falls through to return 0.
    input.chapterNumber?.let { n ->
        return maxOf(chapters.indexOfFirst { it.sectionNumber.toLong() == n }, 0)
    }
    return 0
}
