package com.talsatix.shared.car

import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.library.historyRowOf
import com.talsatix.shared.library.rowOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.acceptableDescriptor
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.store.LibraryRowEntry
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind

/**
 * Resolve a Car stable id (or an already-playable element id) to a full [PlayableItem]
 * descriptor, gated through [acceptableDescriptor].
 * Null iff the id can't be turned back into something playable.
 *
 * Resolution order per id:
 *  1. `car:…` id → resolve the navigation node to its playable
 *     (`radio.surf` → head of the surf list; `podcasts.shows/<id>` → newest episode of that
 *     show; `books.favourites/<id>` → current chapter).
 *  2. An already-playable id (`radio:`/`podcast-episode:`/`audiobook-chapter:`) → its full
 *     descriptor from whichever collection holds it: the local persisted descriptors
 *     (queue / recents / downloads) first, then the podcasts + books layer (subscriptions,
 *     latest snapshot, cached book pages).
 *  3. Episodes and chapters found nowhere else fall back to [CarNodeMemo].
 *  4. Radio station ids resolve from the local descriptors, then the station RECORD store,
 *     then the live source data (surf feed, nearby, home stations, hub trending).
 */
fun carResolve(id: String, source: CarSource, nowMs: Long): PlayableItem? =
    carResolveRaw(id, source, nowMs)?.let(::acceptableDescriptor)

private fun carResolveRaw(id: String, source: CarSource, nowMs: Long): PlayableItem? {
    val d = CarData(source, nowMs)
    // A car id is resolved only as a navigation node; a null result is final and is not retried as
    // a playable id.
    CarIds.parse(id)?.let { return resolveCarId(it, d) }
    val kind = PlayableKind.ofId(id) ?: return null
    return when (kind) {
        PlayableKind.RADIO -> resolveStation(id.removePrefix("radio:"), d)
        PlayableKind.PODCAST_EPISODE -> resolveEpisode(id, d)
        PlayableKind.AUDIOBOOK_CHAPTER -> resolveChapter(id, d)
    }
}

/** The playable stations of the surf feed, at most [limit] of them. */
fun carSurfFeed(source: CarSource, nowMs: Long, limit: Int = CarData.SURF_FEED_MAX): List<PlayableItem> =
    CarData(source, nowMs).surfFeed
        .mapNotNull { stationPlayable(it, emptyMap()) }
        .take(limit)

private fun resolveCarId(p: CarIds.Parsed, d: CarData): PlayableItem? = when {
    // The surf entry takes no argument; stations that stationPlayable rejects are skipped until
    // one is accepted.
    p.section == CarSectionId.RADIO_SURF && p.arg == null -> d.surfFeed.firstNotNullOfOrNull { stationPlayable(it, emptyMap()) }
    p.section == CarSectionId.PODCASTS_SHOWS && p.arg != null -> newestOfShow(p.arg, d)
    p.section == CarSectionId.BOOKS_FAVOURITES && p.arg != null -> bookChapter(p.arg, d)
    else -> null
}

/** Current chapter of a favourite book: picked by the book's saved position among the
 *  stored chapter descriptors of that book (queue / recents / downloads), else among the
 *  chapters of the book's cached page. */
private fun bookChapter(bookId: String, d: CarData): PlayableItem? {
    val row = d.favouriteBooks.firstOrNull { it.id == bookId } ?: return null
    val stored = sequence {
        yieldAll(d.queue)
        yieldAll(d.recents.asSequence().mapNotNull { decodePlayable(it.descriptor) })
        yieldAll(d.downloads.asSequence().map { it.item })
    }
        .filter { it.kind == PlayableKind.AUDIOBOOK_CHAPTER && it.ref?.parentId == bookId }
        .toList()
    val saved = d.position(RecordKind.BOOK, bookId)
    // Whenever any stored chapter exists, the pick falls back to the first of them, so the cached
    // page is only read when no stored descriptor of this book exists.
    bookChapterPick(saved, stored)?.let { return it }
    val page = row.slug?.let { d.bookPage(it) } ?: return null
    return bookChapterPick(saved, chapterPlayables(page, d.nowMs))
}

/** Newest episode of a subscribed show at `car:podcasts.shows/<id>`: the first unfinished
 *  episode of the show's cached episode list (else its first episode), else the newest
 *  unfinished episode the latest snapshot knows for that show (published DESC, id ASC
 *  tie-break), else its newest one. */
private fun newestOfShow(podcastId: String, d: CarData): PlayableItem? {
    d.subscriptions.firstOrNull { it.id == podcastId }?.let { show ->
        d.showEpisodes(show)?.let { episodes ->
            episodes.firstOrNull { d.position(RecordKind.EPISODE, it.id.removePrefix("podcast-episode:"))?.completed != true }
                ?.let { return it }
            // Once the show has a cached episode list, the snapshot is never consulted; an empty
            // list yields null.
            return episodes.firstOrNull()
        }
    }
    // Example: episodes published at 300, 300 and 100 with ids "b", "a", "c" are ordered a, b, c;
    // a completed "a" makes "b" the pick.
    val pick = d.latest?.episodes
        .orEmpty()
        .filter { it.showId == podcastId }
        .sortedWith(compareByDescending<LatestEpisode> { it.publishedMs }.thenBy { it.episode.id })
        .let { pool -> pool.firstOrNull { d.position(RecordKind.EPISODE, it.episode.id)?.completed != true } ?: pool.firstOrNull() }
        ?: return null
    // The snapshot's own timestamp is preferred over the current time when it is known.
    return episodePlayable(pick.podcast, pick.episode, d.latest?.at ?: d.nowMs)
}

/** Every descriptor the local payloads carry: the persisted queue, the recents list, and the
 *  downloads. */
private fun descriptors(d: CarData): Sequence<PlayableItem> = sequence {
    yieldAll(d.queue)
    yieldAll(d.recents.asSequence().mapNotNull { historyRowOf(it)?.item })
    yieldAll(d.downloads.asSequence().map { it.item })
}

private fun resolveStation(stationId: String, d: CarData): PlayableItem? {
    // An empty station id would only form the bare "radio:" id, so it resolves to nothing.
    if (stationId.isEmpty()) return null
    val id = "radio:" + stationId
    // a locally stored descriptor wins outright
    descriptors(d).firstOrNull { it.id == id }?.let { return it }

    // The STATION RECORD store: when the record's origin URL parses as a safe media URL,
    // the descriptor is built from the record's title and payload.
    d.source.record(RecordKind.STATION, stationId)?.let { r ->
        (parseSafeMediaUrl(r.originUrl) as? SafeMediaUrlResult.Ok)?.url?.let { source ->
            val row = rowOf(LibraryRowEntry(RecordKind.STATION, stationId, null, 0, r.title, r.payload))
            // The title comes from the record, while subtitle, artwork and slug are taken from the
            // row built out of the record payload.
            return PlayableItem(id, PlayableKind.RADIO, r.title, row.subtitle, source, artwork = row.artwork, stationSlug = row.slug)
        }
    }
    // Then the live source data: surf feed, nearby stations, home stations, the featured
    // station and the hot tiles' stations, then the hub's trending ones. Only stations with a
    // stream URL count; a later entry for the same id replaces an earlier one.
    val fromLive = buildMap {
        d.surfFeed.filter { it.streamUrl != null }.forEach { put(it.id, it) }
        d.nearbyCar.stations.forEach { if (it.station.streamUrl != null) put(it.station.id, it.station) }
        d.home?.let { home ->
            home.stations.forEach { if (it.streamUrl != null) put(it.id, it) }
            home.featured?.let { if (it.streamUrl != null) put(it.id, it) }
            home.live?.hot?.forEach { if (it.station.streamUrl != null) put(it.station.id, it.station) }
        }
        // The hub's trending stations go in last, so their entry wins for an id that appears in
        // several sources.
        d.hub?.trending?.forEach { if (it.streamUrl != null) put(it.id, it) }
    }
    // The whole live map is passed along with the matched station.
    fromLive[stationId]?.let { return stationPlayable(it, fromLive) }
    return null // the RECORD store already ran before the live data
}

/** Locally-held episode descriptors first (queue/recents/downloads), then the podcasts layer:
 *  a subscribed show's cached episodes, then the latest snapshot. */
private fun resolveEpisode(id: String, d: CarData): PlayableItem? {
    descriptors(d).firstOrNull { it.id == id }?.let { return it }
    // Subscriptions are searched in order, and the first show whose cached list holds the id wins.
    d.subscriptions.firstNotNullOfOrNull { d.showEpisodes(it)?.firstOrNull { ep -> ep.id == id } }?.let { return it }
    val episodeId = id.removePrefix("podcast-episode:")
    d.latest?.episodes?.firstOrNull { it.episode.id == episodeId }?.let {
        return episodePlayable(it.podcast, it.episode, d.latest?.at ?: d.nowMs)
    }
    return CarNodeMemo.find(id)
}

/** Locally-held chapter descriptors, then the cached page of the chapter's own (favourite)
 *  book. `audiobook-chapter:<bookId>:<chapterId>`. */
private fun resolveChapter(id: String, d: CarData): PlayableItem? {
    descriptors(d).firstOrNull { it.id == id }?.let { return it }
    // Example: "audiobook-chapter:b1:c7" splits into "b1" and "c7". An id with more or fewer parts
    // returns null without trying the memo.
    val parts = id.removePrefix("audiobook-chapter:").split(':')
    if (parts.size != 2) return null
    val bookId = parts[0]
    // Chapters of books that are not favourites can only come from the memo.
    val row = d.favouriteBooks.firstOrNull { it.id == bookId } ?: return CarNodeMemo.find(id)
    row.slug?.let { d.bookPage(it) }?.let { page ->
        return chapterPlayables(page, d.nowMs).firstOrNull { it.id == id } ?: CarNodeMemo.find(id)
    }
    return CarNodeMemo.find(id)
}

/** A book chapter out of a candidate set by the saved position: the saved chapter id first,
 *  then the saved chapter number when no chapter id was saved, then the first candidate. */
private fun bookChapterPick(saved: PositionInput?, chapters: List<PlayableItem>): PlayableItem? =
    chapters.firstOrNull { c ->
        when {
            saved == null -> false
            // With a null saved chapter id, a candidate whose ref id is also null matches here
            // too.
            c.ref?.id == saved.chapterId -> true
            // A saved chapter id that matches no candidate stops here: the chapter number is not
            // consulted and the first candidate is returned instead.
            saved.chapterId != null -> false
            else -> c.ref?.chapterNumber == saved.chapterNumber
        }
    } ?: chapters.firstOrNull()
