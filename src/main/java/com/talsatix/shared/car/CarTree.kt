package com.talsatix.shared.car

import com.talsatix.shared.browse.HubPage
import com.talsatix.shared.browse.HubRow
import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.historyRowOf
import com.talsatix.shared.library.inProgress
import com.talsatix.shared.library.latestRows
import com.talsatix.shared.library.liveStationId
import com.talsatix.shared.library.orderShows
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.store.RecordKind

/**
 * The car browse tree. The root is built from the tabs alone; everything below it is
 * built from one [CarSource] snapshot per call. Nothing here fetches: the `*ToFetch`
 * functions only name what the host should fetch.
 */

private const val MS_PER_DAY = 86_400_000L

/** Below this many hot stations the popular shelf falls back to other lists. */
private const val MIN_HOT_STATIONS = 6

/** The tab entries, at most [CarLimits.maxTabs] of them and at least one. */
fun carRoot(limits: CarLimits = CarLimits()): List<CarTabEntry> =
    CarTab.entries.take(limits.maxTabs.coerceIn(1, CarTab.entries.size)).map { tab ->
        CarTabEntry(tab = tab, id = CarIds.tab(tab), title = CarText.Res(tab.title), icon = tab.icon)
    }

/**
 * The children of [parentId]: a tab page for a tab id, a node page for a node id.
 *
 * `null` when [parentId] does not parse, has no tab, or is a node without an argument.
 */
fun carChildren(
    parentId: String,
    source: CarSource,
    limits: CarLimits,
    nowMs: Long,
): CarPage? {
    val id = CarIds.parse(parentId) ?: return null
    val tab = id.tab ?: return null
    val d = CarData(source, nowMs)
    val section = id.section
    // A tab id without a section opens the tab's own page.
    if (section == null) return tabPage(tab, d, limits)
    // A node carries an argument; one without it cannot have been issued by [tabPage].
    val arg = id.arg ?: return null
    return nodePage(parentId, section, arg, d, limits)
}

/** The recent list: the home continue items as rows, capped. */
fun carRecent(
    source: CarSource,
    limits: CarLimits,
    nowMs: Long,
): List<CarItem> {
    val d = CarData(source, nowMs)
    // homeContinue already stops at eight, so the cap can only shorten the list further.
    return homeContinue(d, limits).map { itemOf(it, d) }.take(limits.cap)
}

/** A tab page: its sections, in their fixed order, each capped; empty sections are left out. */
private fun tabPage(
    tab: CarTab,
    d: CarData,
    limits: CarLimits,
): CarPage {
    // When not every tab is shown, Home also carries the book sections so they stay reachable.
    val folds =
        tab == CarTab.HOME && limits.maxTabs < CarTab.entries.size
    val ids =
        buildList {
            addAll(
                sectionsOf(tab)
                    // The surf row only when the limits allow it.
                    .filter { it != CarSectionId.RADIO_SURF || limits.surfRow },
            )
            if (folds) {
                add(CarSectionId.BOOKS_CONTINUE)
                add(CarSectionId.BOOKS_FAVOURITES)
            }
        }
    val sections =
        ids
            .mapNotNull { id ->
                val items = itemsOf(id, d, limits).take(limits.cap)
                // A section with no items is left off the page.
                if (items.isEmpty()) {
                    null
                } else {
                    CarSection(id = CarIds.section(id), title = CarText.Res(id.title), style = id.style, items = items)
                }
            }
            .let { sections -> surfFirst(sections, limits.cap) }
    // A tab that resolved nothing gets a sentence instead of a blank list.
    val emptyTitle = if (sections.isEmpty()) emptySentence(tab, d) else null
    return CarPage(id = CarIds.tab(tab), title = CarText.Res(tab.title), sections = sections, empty = emptyTitle)
}

/**
 * Moves the surf section's items to the head of the first other section that is not a
 * category list. Without such a section the sections stay as they are.
 */
private fun surfFirst(
    sections: List<CarSection>,
    cap: Int,
): List<CarSection> {
    val surfId = CarIds.section(CarSectionId.RADIO_SURF)
    val surf = sections.firstOrNull { it.id == surfId } ?: return sections
    val rest = sections.filterNot { it.id == surfId }
    // When every other section is a category list, the surf section stays where it is as a section
    // of its own.
    val host = rest.firstOrNull { it.style != CarStyle.CATEGORY } ?: return sections
    return rest.map { section ->
        if (section === host) section.copy(items = (surf.items + section.items).take(cap)) else section
    }
}

/** The sections a tab carries, in their fixed order. */
private fun sectionsOf(tab: CarTab): List<CarSectionId> = CarSectionId.entries.filter { it.tab == tab }

/**
 * The sentence for a tab that resolved nothing: the general one on Home or when nothing
 * at all is stored, otherwise the tab's own.
 */
private fun emptySentence(
    tab: CarTab,
    d: CarData,
): CarText {
    val nothingAnywhere =
        d.favouriteStations.isEmpty() && d.subscriptions.isEmpty() &&
            d.favouriteBooks.isEmpty() && d.recents.isEmpty() &&
            d.upNext.isEmpty() && d.downloads.isEmpty() && d.home == null
    val line =
        when {
            // Home always gets the general sentence, even when other tabs hold data.
            nothingAnywhere || tab == CarTab.HOME -> CarStr.CAR_EMPTY_ALL
            tab == CarTab.RADIO -> CarStr.CAR_EMPTY_RADIO
            tab == CarTab.PODCASTS -> CarStr.CAR_EMPTY_PODCASTS
            else -> CarStr.CAR_EMPTY_BOOKS
        }
    return CarText.Res(line)
}

/** A section's items, before the cap. */
private fun itemsOf(
    id: CarSectionId,
    d: CarData,
    limits: CarLimits,
): List<CarItem> =
    when (id) {
        CarSectionId.HOME_CONTINUE -> homeContinue(d, limits).map { itemOf(it, d) }

        CarSectionId.HOME_UP_NEXT -> d.upNext.map { itemOf(it, d) }

        CarSectionId.HOME_ON_AIR -> d.favouriteStations.map { stationRow(it.id, it.title.orEmpty(), it.artwork, d) }

        // Played recently and not already in the continue list.
        CarSectionId.HOME_RECENT -> {
            // This is rebuilt with the same limits as the continue section, so an id shown there
            // is never repeated here.
            val shown = homeContinue(d, limits).map { it.id }.toSet()
            d.recents
                .mapNotNull { historyRowOf(it)?.item }
                .filter { it.id !in shown }
                .take(limits.cap.coerceAtMost(CarLimits.RECENT_MAX))
                .map { itemOf(it, d) }
        }

        CarSectionId.RADIO_SURF -> surfTile(d)

        CarSectionId.RADIO_FAVOURITES -> d.favouriteStations.map { stationRow(it.id, it.title.orEmpty(), it.artwork, d) }

        CarSectionId.RADIO_NEAR_YOU -> d.nearbyCar.stations.map { stationRow(it.station, d) }

        CarSectionId.RADIO_POPULAR -> popularStations(d).map { stationRow(it, d) }

        // A genre drills one level: its stations.
        CarSectionId.RADIO_GENRES ->
            d.genres.map { chip ->
                CarItem(
                    id = CarIds.node(id, chip.slug),
                    title = CarText.Plain(chip.name),
                    subtitle = null,
                    art = carArt(null, null, chip.name),
                    browsable = true,
                )
            }

        CarSectionId.PODCASTS_NEW -> newEpisodes(d, limits)

        CarSectionId.PODCASTS_SHOWS -> showTiles(d)

        CarSectionId.PODCASTS_TOP -> d.topShows.map { showCard(it) }

        CarSectionId.PODCASTS_CATEGORIES ->
            d.podcastCategories.map { r ->
                categoryChip(id, r)
            }

        CarSectionId.PODCASTS_DOWNLOADED ->
            d.downloads.filter { it.item.kind == PlayableKind.PODCAST_EPISODE }.map { itemOf(it.item, d) }

        CarSectionId.BOOKS_POPULAR -> d.popularBooks.map { bookCard(it) }

        CarSectionId.BOOKS_GENRES -> d.bookGenres.map { r -> categoryChip(id, r) }

        CarSectionId.BOOKS_CONTINUE -> continueItems(d, setOf(RecordKind.BOOK), limits.cap.coerceAtMost(CarLimits.CONTINUE_MAX), chapterSubtitle = true)

        CarSectionId.BOOKS_FAVOURITES -> d.favouriteBooks.map { bookTile(it) }

        CarSectionId.BOOKS_DOWNLOADED -> d.downloads.filter { it.item.kind == PlayableKind.AUDIOBOOK_CHAPTER }.map { itemOf(it.item, d, chapterSubtitle = true) }
    }

/**
 * One level under a row: a single list titled by the node. `null` for sections without
 * nodes and for an argument that resolves to nothing.
 */
private fun nodePage(
    parentId: String,
    section: CarSectionId,
    arg: String,
    d: CarData,
    limits: CarLimits,
): CarPage? {
    val (title, items) =
        when (section) {
            CarSectionId.RADIO_GENRES -> genreNode(arg, d)
            CarSectionId.PODCASTS_SHOWS -> showNode(arg, d)
            CarSectionId.PODCASTS_TOP -> catalogShowNode(arg, d)
            CarSectionId.PODCASTS_CATEGORIES -> categoryNode(arg, d.podcastCategories, d.podcastCategoryPage(arg), CarSectionId.PODCASTS_TOP)
            CarSectionId.BOOKS_POPULAR -> catalogBookNode(arg, d)
            CarSectionId.BOOKS_GENRES -> categoryNode(arg, d.bookGenres, d.bookGenrePage(arg), CarSectionId.BOOKS_POPULAR)
            CarSectionId.BOOKS_FAVOURITES -> bookNode(arg, d)
            else -> return null
        } ?: return null
    val rows = items.take(limits.cap)
    val sections =
        if (rows.isEmpty()) {
            emptyList()
        } else {
            // The single section reuses the node's id.
            listOf(CarSection(id = parentId, title = CarText.Plain(title), style = CarStyle.LIST, items = rows))
        }
    // A node that resolves but holds nothing is a page with no sections, not null, and it has no
    // empty sentence.
    return CarPage(id = parentId, title = CarText.Plain(title), sections = sections)
}

/**
 * A genre opened: the stations of its page, or, while no page is held, the favourite
 * stations whose subtitle names the genre.
 */
private fun genreNode(
    slug: String,
    d: CarData,
): Pair<String, List<CarItem>>? {
    val chip = d.genres.firstOrNull { it.slug == slug }
    val page = d.genrePage(slug)
    // The page's name wins over the chip's. When neither is held, the node does not exist.
    val name = page?.name ?: chip?.name ?: return null
    val fetched = page?.stations.orEmpty()
    // Fetched stations always win. The favourites fallback matches the genre name against the
    // subtitle, ignoring case.
    if (fetched.isNotEmpty()) return name to fetched.map { stationRow(it, d) }
    val mine = d.favouriteStations.filter { it.subtitle.equals(name, ignoreCase = true) }
    return name to mine.map { stationRow(it.id, it.title.orEmpty(), it.artwork, d) }
}

/**
 * A followed show opened: its episodes, newest first, with the one in progress pinned at
 * the top.
 */
private fun showNode(
    podcastId: String,
    d: CarData,
): Pair<String, List<CarItem>>? {
    val show = d.subscriptions.firstOrNull { it.id == podcastId } ?: return null
    // The show's own episodes when held, else the synced latest episodes of this show.
    val episodes =
        d.showEpisodes(show) ?: d.latest?.episodes.orEmpty()
            .filter { it.showId == podcastId }
            .sortedWith(compareByDescending(LatestEpisode::publishedMs).thenBy { it.episode.id })
            .mapNotNull { episodePlayable(it.podcast, it.episode, d.latest?.at ?: d.nowMs) }
    return (show.title.orEmpty()) to episodeRows(episodes, d)
}

/** The in-progress one pinned on top, then the list. */
private fun episodeRows(
    episodes: List<PlayableItem>,
    d: CarData,
): List<CarItem> {
    // Only the first in-progress episode is pinned. A position at zero does not count as started.
    val resume = episodes.firstOrNull { d.positionOf(it)?.let { p -> !p.completed && p.positionMs > 0L } == true }
    // Removal is by identity, so only the pinned instance leaves the list. Any other item with the
    // same id keeps its row.
    val rest = episodes.filterNot { it === resume }.map { itemOf(it, d) }
    return listOfNotNull(resume?.let { itemOf(it, d, group = CarText.Res(CarStr.CAR_SECTION_CONTINUE)) }) + rest
}

/**
 * A catalog show opened: its episodes from the show page in memory, else from the synced
 * latest episodes with the same slug. Titled from the page, the top shows or the synced
 * episodes; `null` when none of them names it.
 */
private fun catalogShowNode(
    slug: String,
    d: CarData,
): Pair<String, List<CarItem>>? {
    if (!com.talsatix.shared.catalog.isCatalogSlug(slug)) return null
    val page = d.showPage(slug)
    val synced = d.latest?.episodes.orEmpty().filter { it.showSlug == slug }
    val title =
        page?.show?.podcast?.title ?: d.topShows.firstOrNull { it.slug == slug }?.title
            ?: synced.firstOrNull()?.showTitle
            ?: return null
    val episodes =
        d.showEpisodes(slug) ?: synced
            .sortedWith(compareByDescending(LatestEpisode::publishedMs).thenBy { it.episode.id })
            .mapNotNull { episodePlayable(it.podcast, it.episode, d.latest?.at ?: d.nowMs) }
    CarNodeMemo.remember(episodes)
    return title to episodeRows(episodes, d)
}

/**
 * A catalog book opened: its chapters from the book page in memory, or none while that
 * page is not held.
 */
private fun catalogBookNode(
    slug: String,
    d: CarData,
): Pair<String, List<CarItem>>? {
    if (!com.talsatix.shared.catalog.isCatalogSlug(slug)) return null
    val page = d.bookPage(slug)
    val title = page?.title ?: d.popularBooks.firstOrNull { it.slug == slug }?.title ?: return null
    // Until the book page is held the node lists nothing, although the popular books may already
    // give it a title.
    val chapters = page?.let { com.talsatix.shared.catalog.chapterPlayables(it, d.nowMs) }.orEmpty()
    CarNodeMemo.remember(chapters)
    return title to chapterRows(page?.id, chapters, d)
}

/** One book's chapters, the chapter of the saved in-progress position pinned on top. */
private fun chapterRows(
    bookId: String?,
    chapters: List<PlayableItem>,
    d: CarData,
): List<CarItem> {
    val saved =
        bookId?.let { id -> d.position(RecordKind.BOOK, id) }
            ?.takeIf { !it.completed && it.positionMs > 0L }
    // By id when the saved position carries one, by number otherwise.
    val resume =
        saved?.let { p ->
            chapters.firstOrNull {
                // The chapter number is compared only when the saved position has no chapter id.
                it.ref?.id == p.chapterId || (p.chapterId == null && it.ref?.chapterNumber == p.chapterNumber)
            }
        }
    return listOfNotNull(resume?.let { itemOf(it, d, chapterSubtitle = true, group = CarText.Res(CarStr.CAR_SECTION_CONTINUE)) }) +
        chapters.filterNot { it === resume }.map { itemOf(it, d, chapterSubtitle = true) }
}

/**
 * A category opened: the shows and books of its page, named by the page heading or by
 * the chip with the same key. `null` when neither names it.
 */
private fun categoryNode(
    slug: String,
    chips: List<HubRow>,
    page: HubPage?,
    target: CarSectionId,
): Pair<String, List<CarItem>>? {
    // A blank heading falls through to the chip's name.
    val name = page?.heading?.takeIf { it.isNotBlank() } ?: chips.firstOrNull { it.key == slug }?.name ?: return null
    // Shows open under [target], so a category's shows drill into the same node as the top shows.
    val items = page?.shows.orEmpty().map { showCard(it, target) } + page?.books.orEmpty().map { bookCard(it) }
    return name to items
}

/**
 * The fetch a node under [parentId] needs before it can show its contents, or null when
 * its data is already held or the node needs none.
 */
fun carNodeToFetch(
    parentId: String,
    source: CarSource,
    nowMs: Long,
): CarNodeFetch? {
    val id = CarIds.parse(parentId) ?: return null
    val arg = id.arg ?: return null
    val d = CarData(source, nowMs)
    return when (id.section) {
        CarSectionId.PODCASTS_TOP ->
            if (com.talsatix.shared.catalog.isCatalogSlug(arg) &&
                d.showPage(arg) == null && d.latest?.episodes.orEmpty().none { it.showSlug == arg }
            ) {
                CarNodeFetch(CarNodeFetch.Kind.SHOW, arg)
            } else {
                null
            }
        CarSectionId.PODCASTS_CATEGORIES ->
            if (d.podcastCategories.any { it.key == arg } && d.podcastCategoryPage(arg) == null) {
                CarNodeFetch(CarNodeFetch.Kind.PODCAST_CATEGORY, arg)
            } else {
                null
            }
        CarSectionId.BOOKS_POPULAR ->
            if (com.talsatix.shared.catalog.isCatalogSlug(arg) && d.bookPage(arg) == null) {
                CarNodeFetch(CarNodeFetch.Kind.BOOK, arg)
            } else {
                null
            }
        CarSectionId.BOOKS_GENRES ->
            if (d.bookGenres.any { it.key == arg } && d.bookGenrePage(arg) == null) {
                CarNodeFetch(CarNodeFetch.Kind.BOOK_GENRE, arg)
            } else {
                null
            }
        else -> null
    }
}

/**
 * The slug of a followed show to fetch. Null for an unknown show, a missing or
 * non-catalog slug, and for a show whose page or synced episodes are already held.
 */
fun carShowToFetch(
    podcastId: String,
    source: CarSource,
    nowMs: Long,
): String? {
    val d = CarData(source, nowMs)
    val show = d.subscriptions.firstOrNull { it.id == podcastId } ?: return null
    // A followed show without a slug cannot be fetched.
    val slug = show.slug ?: return null
    if (!com.talsatix.shared.catalog.isCatalogSlug(slug)) return null
    if (d.showPage(slug) != null) return null
    // Synced episodes are matched by show id here, not by slug. This is the same test that
    // showNode uses for its fallback.
    if (d.latest?.episodes.orEmpty().any { it.showId == podcastId }) return null
    return slug
}

/**
 * A saved book opened: its chapters from the book page when held, else its downloaded
 * chapters in chapter order, else its last played item - with the saved in-progress
 * chapter pinned on top.
 */
private fun bookNode(
    bookId: String,
    d: CarData,
): Pair<String, List<CarItem>>? {
    val book = d.favouriteBooks.firstOrNull { it.id == bookId } ?: return null
    val page = book.slug?.let { d.bookPage(it) }
    val chapters =
        when {
            page != null -> com.talsatix.shared.catalog.chapterPlayables(page, d.nowMs)
            else ->
                (
                    d.downloads.map { it.item }.filter {
                        it.kind == PlayableKind.AUDIOBOOK_CHAPTER && it.ref?.parentId == bookId
                    }.sortedBy { it.ref?.chapterNumber ?: 0L }
                        .takeIf { it.isNotEmpty() }
                        ?: listOfNotNull(d.recents.firstOrNull { it.kind == RecordKind.BOOK && it.id == bookId }?.let { historyRowOf(it)?.item })
                )
        }
    // The saved book position names the chapter to resume.
    val saved = d.position(RecordKind.BOOK, bookId)
    val resume =
        saved?.takeIf { !it.completed && it.positionMs > 0L }?.let { p ->
            val id = p.chapterId
            // The same match as in chapterRows: by chapter id, or by number when the saved
            // position has none.
            chapters.firstOrNull { it.ref?.id == id || (id == null && it.ref?.chapterNumber == p.chapterNumber) }
        }
    return (book.title.orEmpty()) to (
        listOfNotNull(resume?.let { itemOf(it, d, chapterSubtitle = true, group = CarText.Res(CarStr.CAR_SECTION_CONTINUE)) }) +
            chapters.filterNot { it === resume }.map { itemOf(it, d, chapterSubtitle = true) }
    )
}

/**
 * The slug of a saved book to fetch. Null for an unknown book, a missing or non-catalog
 * slug, and for a book whose page is already held.
 */
fun carBookToFetch(
    bookId: String,
    source: CarSource,
    nowMs: Long,
): String? {
    val d = CarData(source, nowMs)
    val book = d.favouriteBooks.firstOrNull { it.id == bookId } ?: return null
    // A saved book without a slug cannot be fetched.
    val slug = book.slug ?: return null
    if (!com.talsatix.shared.catalog.isCatalogSlug(slug)) return null
    return if (d.bookPage(slug) == null) slug else null
}

/**
 * The slug of a radio genre node to fetch. Null for other ids, for a genre not among the
 * known ones, and for one whose page is already held.
 */
fun carGenreToFetch(
    parentId: String,
    source: CarSource,
    nowMs: Long,
): String? {
    val id = CarIds.parse(parentId) ?: return null
    if (id.section != CarSectionId.RADIO_GENRES) return null
    val slug = id.arg ?: return null
    val d = CarData(source, nowMs)
    // A slug outside the known genres is never fetched, even when the id parses.
    if (d.genres.none { it.slug == slug }) return null
    return if (d.genrePage(slug) == null) slug else null
}

/** The badges of a row: live for live items, otherwise progress, done and downloaded. */
private fun badgesOf(
    item: PlayableItem,
    d: CarData,
): CarBadges {
    // A live item gets only the live badge: no progress, no done mark and no download mark.
    if (item.kind.isLive) return CarBadges(live = true)
    val p = d.positionOf(item)
    // The stored duration wins over the item's own. A zero or negative value is skipped, so the
    // division below never divides by zero.
    val duration = p?.durationMs?.takeIf { it > 0 } ?: item.durationMs?.takeIf { it > 0 }
    val done = p?.completed == true
    val progress =
        if (p != null && !done && duration != null) {
            (p.positionMs.coerceIn(0, duration) * 100 / duration).toInt().takeIf { it in 1..99 }
        } else {
            null
        }
    return CarBadges(progressPercent = progress, completed = done, downloaded = item.id in d.downloadedIds)
}

/**
 * A playable as a row. With [chapterSubtitle] a chapter number, when there is one, is the
 * subtitle.
 */
private fun itemOf(
    p: PlayableItem,
    d: CarData,
    chapterSubtitle: Boolean = false,
    group: CarText? = null,
): CarItem {
    // A station is drawn as a station row, whatever shelf it comes from.
    if (p.kind == PlayableKind.RADIO) {
        // The row id is rebuilt from the station id by stationRow, so it can differ from the
        // playable's id.
        val id = liveStationId(p) ?: p.id.removePrefix("radio:")
        return stationRow(id, p.title, p.artwork, d).copy(group = group)
    }
    // The chapter number is used only when it was asked for. Otherwise a blank subtitle is
    // dropped.
    val chapter = p.ref?.chapterNumber?.takeIf { chapterSubtitle }
    val subtitle: CarText? =
        if (chapter != null) {
            CarText.Res(CarStr.CAR_CHAPTER_NUMBER, mapOf("number" to chapter.toString()))
        } else {
            p.subtitle?.takeIf(String::isNotBlank)?.let { CarText.Plain(it) }
        }
    return CarItem(
        id = p.id,
        title = CarText.Plain(p.title),
        subtitle = subtitle,
        art = carArt(p.kind, p.artwork, p.title),
        badges = badgesOf(p, d),
        playable = true,
        group = group,
    )
}

/** A station as a row, subtitled with its live song when one is known. */
private fun stationRow(
    stationId: String,
    name: String,
    logo: String?,
    d: CarData,
): CarItem {
    val song = d.liveSongs[stationId]
    return CarItem(
        id = PlayableKind.RADIO.wire + ":" + stationId,
        title = CarText.Plain(name),
        subtitle = if (song != null) CarText.Res(CarStr.CAR_LIVE_SONG, mapOf("song" to song)) else CarText.Res(CarStr.CAR_LIVE),
        art = carArt(PlayableKind.RADIO, logo, name),
        badges = CarBadges(live = true),
        playable = true,
        live = true,
    )
}

private fun stationRow(
    s: CatalogStation,
    d: CarData,
): CarItem = stationRow(s.id, s.name, s.logo, d)

/**
 * The last played item, then the recently played stations and in-progress titles, newest
 * first, without duplicates and at most eight.
 */
private fun homeContinue(
    d: CarData,
    limits: CarLimits,
): List<PlayableItem> {
    // Never more than eight, whatever the limits allow.
    val cap = limits.cap.coerceAtMost(CarLimits.CONTINUE_MAX)
    val resumable =
        d.recents
            .asSequence()
            .sortedByDescending { it.playedAtMs }
            .mapNotNull { e ->
                val item = historyRowOf(e)?.item ?: return@mapNotNull null
                // A station is resumable by nature; titles by their own position.
                if (e.kind == RecordKind.STATION) {
                    item
                } else {
                    d.position(e.kind, e.id)?.takeIf(::inProgress)?.let { item }
                }
            }
    // distinctBy keeps the first occurrence, so the last played item keeps its slot ahead of its
    // own copy in the recents.
    return (listOfNotNull(d.lastPlayed) + resumable).distinctBy { it.id }.take(cap)
}

/** In-progress items of the given kinds, in the order of the recents. */
private fun continueItems(
    d: CarData,
    kinds: Set<RecordKind>,
    max: Int,
    chapterSubtitle: Boolean,
): List<CarItem> =
    d.recents
        .asSequence()
        .filter { it.kind in kinds }
        .mapNotNull { e ->
            val item = historyRowOf(e)?.item ?: return@mapNotNull null
            // Only titles whose own position reads as in progress are kept.
            val p = d.position(e.kind, e.id)?.takeIf(::inProgress) ?: return@mapNotNull null
            itemOf(item, d, chapterSubtitle)
        }.take(max)
        .toList()

/**
 * The popular stations: the hot live stations when there are enough of them, otherwise
 * the home stations, falling back to the hot ones and then to the hub's trending.
 */
private fun popularStations(d: CarData): List<CatalogStation> {
    val hot = d.home?.live?.hot.orEmpty().map { it.station }
    // Six or more hot stations are used as they are. With fewer, the home stations come first,
    // then the few hot ones, then the hub's trending.
    if (hot.size >= MIN_HOT_STATIONS) return hot
    return d.home?.stations.orEmpty().ifEmpty { hot }.ifEmpty { d.hub?.trending.orEmpty() }
}

/** Surf as one item, offered only when the surf feed holds a playable station. */
private fun surfTile(d: CarData): List<CarItem> {
    // The tile is offered only when at least one feed station yields a playable. That station's
    // name goes in the subtitle.
    val station = d.surfFeed.firstOrNull { stationPlayable(it, emptyMap()) != null } ?: return emptyList()
    return listOf(
        CarItem(
            id = CarIds.section(CarSectionId.RADIO_SURF),
            title = CarText.Res(CarStr.CAR_SECTION_SURF),
            subtitle = CarText.Res(CarStr.CAR_SURF_SUBTITLE, mapOf("station" to station.name)),
            art = carArt(null, null, "Surf"),
            badges = CarBadges(live = true),
            playable = true,
            live = true,
        ),
    )
}

/** A synced episode as a row in [group], or null when it has no playable. */
private fun episodeItem(
    e: LatestEpisode,
    d: CarData,
    group: CarText? = null,
): CarItem? {
    val p = episodePlayable(e.podcast, e.episode, d.latest?.at ?: d.nowMs)
    return p?.let { itemOf(it, d, group = group) }
}

/**
 * The new episodes of followed shows from the synced cache, played ones left out,
 * grouped by how many local days ago they were published.
 */
private fun newEpisodes(
    d: CarData,
    limits: CarLimits,
): List<CarItem> {
    val cache = d.latest ?: return emptyList()
    // Episodes whose saved position reads as played.
    val played =
        cache.episodes
            .filter { e ->
                d.position(RecordKind.EPISODE, e.episode.id)?.let { p ->
                    val duration = p.durationMs ?: e.episode.durationSeconds?.let { it * 1000 }
                    episodeState(p.positionMs, duration, p.completed) == EpisodeState.Played
                } == true
            }.map { it.episode.id }
            .toSet()
    val followed = d.followedIds
    val rows = latestRows(cache.episodes, followed, d.nowMs, played)
    val today = dayOf(d.nowMs, limits.utcOffsetMs)
    // Episodes that yield no playable are left out rather than shown without a group.
    return rows.mapNotNull { e ->
        episodeItem(e, d, group = CarText.Res(groupOf(today - dayOf(e.publishedMs, limits.utcOffsetMs))))
    }
}

/** The day number of [ms] shifted by [offsetMs], rounded down. */
private fun dayOf(
    ms: Long,
    offsetMs: Long,
): Long = (ms + offsetMs).floorDiv(MS_PER_DAY)

/** The date group for an age in days. */
fun groupOf(daysAgo: Long): CarStr =
    when {
        // A zero or negative age covers episodes dated later than now, so they group as today
        // rather than as earlier.
        daysAgo <= 0 -> CarStr.CAR_GROUP_TODAY
        daysAgo == 1L -> CarStr.CAR_GROUP_YESTERDAY
        // Ages from two to six days fall in the week group.
        daysAgo <= 6 -> CarStr.CAR_GROUP_WEEK
        else -> CarStr.CAR_GROUP_EARLIER
    }

/**
 * The followed shows as browsable tiles, ordered by [orderShows] with the newest synced
 * episode of each show.
 */
private fun showTiles(d: CarData): List<CarItem> {
    val freshness = HashMap<String, Long>()
    for (e in d.latest?.episodes.orEmpty()) {
        // Each show keeps its newest publish time. Starting from Long.MIN_VALUE means the first
        // episode of a show is always stored.
        if (e.publishedMs > (freshness[e.showId] ?: Long.MIN_VALUE)) freshness[e.showId] = e.publishedMs
    }
    val library = d.subscriptions.map { FollowedShow(it.id, it.slug, it.title.orEmpty(), it.artwork) }
    val authors = d.subscriptions.associate { it.id to it.subtitle }
    return orderShows(library, emptyList(), freshness).map { show ->
        CarItem(
            id = CarIds.node(CarSectionId.PODCASTS_SHOWS, show.id),
            title = CarText.Plain(show.title),
            subtitle = authors[show.id]?.takeIf(String::isNotBlank)?.let(CarText::Plain),
            art = carArt(PlayableKind.PODCAST_EPISODE, show.artwork, show.title),
            browsable = true,
        )
    }
}

/** A saved book as a browsable row onto its chapters. */
private fun bookTile(row: LibraryRow): CarItem =
    CarItem(
        id = CarIds.node(CarSectionId.BOOKS_FAVOURITES, row.id),
        title = CarText.Plain(row.title.orEmpty()),
        subtitle = row.subtitle?.takeIf(String::isNotBlank)?.let(CarText::Plain),
        art = carArt(PlayableKind.AUDIOBOOK_CHAPTER, row.artwork, row.title.orEmpty()),
        browsable = true,
    )

/** A catalog show as a browsable row under [target], subtitled with its author. */
private fun showCard(
    p: CatalogPodcast,
    target: CarSectionId = CarSectionId.PODCASTS_TOP,
): CarItem =
    CarItem(
        id = CarIds.node(target, p.slug),
        title = CarText.Plain(p.title),
        subtitle = p.author?.takeIf(String::isNotBlank)?.let(CarText::Plain),
        art = carArt(PlayableKind.PODCAST_EPISODE, p.image, p.title),
        browsable = true,
    )

/** A catalog book as a browsable row, subtitled with its author. */
private fun bookCard(b: CatalogBook): CarItem =
    CarItem(
        id = CarIds.node(CarSectionId.BOOKS_POPULAR, b.slug),
        title = CarText.Plain(b.title),
        subtitle = b.author?.takeIf(String::isNotBlank)?.let(CarText::Plain),
        art = carArt(PlayableKind.AUDIOBOOK_CHAPTER, b.cover, b.title),
        browsable = true,
    )

/** A category as a browsable row; its page is the [categoryNode] under [section]. */
private fun categoryChip(
    section: CarSectionId,
    row: HubRow,
): CarItem =
    CarItem(
        id = CarIds.node(section, row.key),
        title = CarText.Plain(row.name),
        subtitle = null,
        art = carArt(null, null, row.name),
        browsable = true,
    )

/** Whether nearby stations should be fetched; only asked for on the Radio tab root. */
fun carNearbyToFetch(
    parentId: String,
    source: CarSource,
    nowMs: Long,
): Boolean {
    val id = CarIds.parse(parentId) ?: return false
    // Only the Radio tab root asks. Its sections and nodes never do.
    if (id.tab != CarTab.RADIO || id.section != null) return false
    return CarData(source, nowMs).nearbyNeedsFetch
}
