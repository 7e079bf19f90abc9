/*
 * Searches the car's saved library and one network results page for a query, for either a results
 * list or a single voice pick. Local hits come from favourite stations, subscriptions, favourite
 * books, recents and downloads. Each is kept only when its folded title matches the folded query,
 * and ids are deduplicated. carSearch appends network rows whose saved-form id is not already
 * local, then orders everything by type. carVoice walks local hits by match rank and plays the
 * first that resolves, else falls back to a network row. The network call is bounded by a deadline
 * measured with the injected clock.
 */
package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.search.QueryStatus
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.nfc
import com.talsatix.shared.search.normalizeQuery
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sync.SyncRequest

/**
 * Used both as the fetch timeout and as the allowed elapsed time measured around the fetch.
 */
const val CAR_SEARCH_DEADLINE_MS = 3_000L

private val NOT_FOUND: CarText = CarText.Res(CarStr.CAR_SEARCH_NOT_FOUND)

/**
 * Titles and queries both pass through this, so matching ignores case and Unicode composition
 * differences.
 */
private fun fold(text: String): String = nfc(text).lowercase()

// Lower is better: exact, prefix, word start, anywhere; null when the title doesn't match.
private fun rankOf(title: String, q: String): Int? {
    val t = fold(title)
    return when {
        t == q -> 0
        t.startsWith(q) -> 1
        // Word start means the query follows a space, e.g. query "news" gives "morning news" rank
        // 2 but "newsroom" rank 1.
        t.contains(" $q") -> 2
        t.contains(q) -> 3
        else -> null
    }
}

/**
 * Branches are tried in order and the first match wins: 0 stations, 1 shows and anything
 * unrecognised, 2 episodes, 3 books, whether lookup ids or saved book nodes.
 */
private fun typeOf(id: String): Int = when {
    PlayableKind.ofId(id) == PlayableKind.RADIO -> 0
    PlayableKind.ofId(id) == PlayableKind.PODCAST_EPISODE -> 2
    PlayableKind.ofId(id) == PlayableKind.AUDIOBOOK_CHAPTER -> 3
    CarFind.parse(id)?.kind == ResultKind.BOOK -> 3
    CarFind.parse(id) != null -> 1
    CarIds.parse(id)?.section == CarSectionId.BOOKS_FAVOURITES -> 3
    else -> 1
}

private fun groupOf(id: String): CarText = CarText.Res(
    when (typeOf(id)) {
        0 -> CarStr.CAR_GROUP_STATIONS
        1 -> CarStr.CAR_GROUP_PODCASTS
        2 -> CarStr.CAR_GROUP_EPISODES
        else -> CarStr.CAR_GROUP_BOOKS
    },
)

/**
 * Builds the id the row would have if it were saved locally, so carSearch can drop network rows
 * the user already has.
 */
private fun savedId(row: SearchRow): String = when (row.kind) {
    ResultKind.STATION -> "radio:${row.id}"
    ResultKind.PODCAST -> CarIds.node(CarSectionId.PODCASTS_SHOWS, row.id)
    ResultKind.BOOK -> CarIds.node(CarSectionId.BOOKS_FAVOURITES, row.id)
}

// Stations from the network play directly; shows and books are browsed through a lookup id.
private fun networkItem(row: SearchRow): CarItem {
    val id = when (row.kind) {
        ResultKind.STATION -> "radio:${row.id}"
        ResultKind.PODCAST -> CarFind.show(row.slug)
        ResultKind.BOOK -> CarFind.book(row.slug)
    }
    // Only stations are playable and live; shows and books open for browsing instead.
    val station = row.kind == ResultKind.STATION
    return CarItem(
        id = id,
        title = CarText.Plain(row.title),
        subtitle = row.meta?.takeIf { it.isNotBlank() }?.let { CarText.Plain(it) },
        art = carArt(if (station) PlayableKind.RADIO else null, row.image, row.title),
        playable = station,
        browsable = !station,
        live = station,
        group = groupOf(id),
    )
}

// One network round trip inside the deadline. Null means unavailable; a body
// that arrives after the deadline is thrown away.
private fun networkRows(
    query: String,
    fetch: (path: SyncRequest, timeoutMs: Long) -> String?,
    deadlineMs: Long,
    clock: () -> Long,
): List<SearchRow>? {
    val request = searchPageRequest(query, SearchTab.ALL) ?: return null
    // The clock is read before the fetch so elapsed time covers the whole call; with carSearch's
    // default clock returning a fixed nowMs, elapsed is always 0 and only the fetch's own timeout
    // applies.
    val started = clock()
    val body = try {
        fetch(request, deadlineMs)
    } catch (exception: Exception) {
        return null
    } ?: return null
    if (clock() - started > deadlineMs) return null
    // A page that fails to parse also yields null.
    return parseSearchPage(body, "https://audio-app.example", SearchTab.ALL)?.rows
}

fun carSearchLocal(
    query: String,
    source: CarSource,
    nowMs: Long,
    limit: Int = 20,
): List<CarItem> {
    val normalized = normalizeQuery(query)
    // Queries that don't normalise to OK return nothing without reading the source.
    if (normalized.status != QueryStatus.OK) return emptyList()
    // Hits arrive sorted by group first, so with a limit of 20 and 25 matching favourite stations,
    // no recents or downloads survive the take.
    return localHits(fold(normalized.text), CarData(source, nowMs))
        .map { it.item }
        .take(limit)
}

// Local hits plus network rows not already saved, ordered by type.
fun carSearch(
    query: String,
    source: CarSource,
    nowMs: Long,
    fetch: (path: SyncRequest, timeoutMs: Long) -> String?,
    deadlineMs: Long = CAR_SEARCH_DEADLINE_MS,
    clock: () -> Long = { nowMs },
    limit: Int = 20,
): CarSearchResult {
    val local = carSearchLocal(query, source, nowMs, limit)
    val rows = networkRows(query, fetch, deadlineMs, clock)
    // Seeded with local ids; add returns false for duplicates, which also drops repeated network
    // rows.
    val seen = local.mapTo(HashSet(), CarItem::id)
    val fresh = (rows ?: emptyList())
        .filter { seen.add(savedId(it)) }
        .map(::networkItem)
    val items = (local + fresh)
        .sortedBy { typeOf(it.id) }
        .take(limit)
    // networkMerged is true whenever the network answered in time, even with zero rows; empty
    // holds the not-found text only when no items remain.
    return CarSearchResult(
        items = items,
        networkMerged = rows != null,
        empty = items.takeIf(List<CarItem>::isEmpty)?.let { NOT_FOUND },
    )
}

// Plays the best local hit that resolves; otherwise offers the first network
// row that is not a book.
fun carVoice(
    query: String,
    source: CarSource,
    nowMs: Long,
    fetch: (path: SyncRequest, timeoutMs: Long) -> String?,
    deadlineMs: Long = CAR_SEARCH_DEADLINE_MS,
    clock: () -> Long = { nowMs },
): CarVoice {
    val normalized = normalizeQuery(query)
    if (normalized.status != QueryStatus.OK) return CarVoice.NotFound(NOT_FOUND)
    val data = CarData(source, nowMs)
    // Rank comes first here, so an exact title in downloads beats a prefix match in favourite
    // stations; group and insertion order break ties.
    val hits = localHits(fold(normalized.text), data).sortedWith(compareBy({ it.rank }, { it.group }, { it.order }))
    for (hit in hits) {
        val id = hit.item.id
        // Hits that don't resolve to something playable are skipped and the next is tried.
        val item = carResolve(id, source, nowMs)
        if (item != null) return CarVoice.Play(item)
    }
    val network = (networkRows(normalized.text, fetch, deadlineMs, clock) ?: emptyList())
        .firstOrNull { it.kind != ResultKind.BOOK }
    return if (network != null) {
        CarVoice.Network(networkItem(network))
    } else {
        CarVoice.NotFound(NOT_FOUND)
    }
}

// Adds a hit when the title is not blank, ranks against the query and the id is new.
private fun addLocalHit(
    q: String,
    seen: HashSet<String>,
    out: ArrayList<Hit>,
    group: Int,
    id: String,
    title: String?,
    subtitle: String?,
    artwork: String?,
    kind: PlayableKind?,
    playable: Boolean,
    browsable: Boolean,
) {
    val name = title?.takeIf { it.isNotBlank() } ?: return
    val rank = rankOf(name, q) ?: return
    // The id is claimed only after the title matches, so a non-matching entry can't block a later
    // matching one with the same id.
    if (!seen.add(id)) return
    // out.size before the add is this hit's insertion index, used to break ties.
    out += Hit(
        CarItem(
            id = id,
            title = CarText.Plain(name),
            subtitle = subtitle?.takeIf { it.isNotBlank() }?.let { CarText.Plain(it) },
            art = carArt(kind, artwork, name),
            playable = playable,
            browsable = browsable,
            live = kind?.isLive == true,
            group = groupOf(id),
        ),
        group,
        rank,
        out.size,
    )
}

// Favourite stations, shows, books, recents, downloads; sorted by group, then
// rank, insertion order breaking ties.
private fun localHits(q: String, d: CarData): List<Hit> {
    val hits = ArrayList<Hit>()
    val seen = HashSet<String>()
    // Groups 0–4 follow scan order, and the shared seen set means an id in both recents and
    // downloads keeps its earlier recents entry.
    d.favouriteStations.forEach {
        addLocalHit(q, seen, hits, 0, "radio:${it.id}", it.title, it.subtitle, it.artwork, PlayableKind.RADIO, playable = true, browsable = false)
    }
    d.subscriptions.forEach {
        addLocalHit(q, seen, hits, 1, CarIds.node(CarSectionId.PODCASTS_SHOWS, it.id), it.title, it.subtitle, it.artwork, null, playable = false, browsable = true)
    }
    d.favouriteBooks.forEach {
        addLocalHit(q, seen, hits, 2, CarIds.node(CarSectionId.BOOKS_FAVOURITES, it.id), it.title, it.subtitle, it.artwork, null, playable = false, browsable = true)
    }
    // Recents whose descriptor fails to decode are left out.
    d.recents.mapNotNull { decodePlayable(it.descriptor) }.forEach {
        addLocalHit(q, seen, hits, 3, it.id, it.title, it.subtitle, it.artwork, it.kind, playable = true, browsable = false)
    }
    d.downloads.forEach {
        val item = it.item
        addLocalHit(q, seen, hits, 4, item.id, item.title, item.subtitle, item.artwork, item.kind, playable = true, browsable = false)
    }
    return hits.sortedWith(compareBy({ it.group }, { it.rank }, { it.order }))
}
