package com.talsatix.shared.catalog

import com.talsatix.shared.clip.isClipCode
import com.talsatix.shared.music.songTarget
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.stationHint
import com.talsatix.shared.theme.WaveColors

// ── Audio hub — view model ────────────────────────────────────────────────────

/** Default wave accent id. */
const val DEFAULT_WAVE: String = "pulse"
fun waveIds(): Set<String> = WaveColors.byId.keys

private const val MIN_HOT = 6
private const val MIN_SHOWS = 8
private const val MIN_SHOW_MINUTES = 30
private const val MIN_CHART = 3
private const val MIN_BUBBLES = 4
private const val MIN_WORLD = 4
private const val MAX_BUBBLES = 12
private const val MAX_CARDS = 12

/** Time band for the greeting, given the hour. */
fun greetingSlot(hour: Int): GreetingSlot = when {
    // Hours 22–23 and 0–4 both map to NIGHT. Out-of-range hours fall through: negative values hit
    // NIGHT here and 24+ reach else.
    hour < 5 -> GreetingSlot.NIGHT
    hour < 12 -> GreetingSlot.MORNING
    hour < 18 -> GreetingSlot.AFTERNOON
    hour < 22 -> GreetingSlot.EVENING
    else -> GreetingSlot.NIGHT
}

/** First token of a display name for the greeting, or `null` when there's
 *  nothing usable. */
fun firstName(displayName: String?): String? =
    displayName?.trim()?.split("\\s+".toRegex())?.firstOrNull()?.takeIf { it.isNotEmpty() }

/** Clip screen for a valid clip code; anything else has no target. */
private fun clipTarget(code: String): Screen? = if (isClipCode(code)) Screen.Clip(code) else null

/** On-Air hero tap: its song's Artist page, else the station played. */
private fun heroTarget(hero: LiveHero): Screen? {
    val song = hero.song
    // A song with no Artist page falls through to the station, not to null.
    if (song != null && songTarget(song.songSlug, song.artistSlug) != null) {
        return songTarget(song.songSlug, song.artistSlug)
    }
    // A station whose slug fails isCatalogSlug gives the hero no tap target, even with a song
    // present.
    val station = hero.station?.takeIf { isCatalogSlug(it.slug) } ?: return null
    return Screen.PlayStation(station.slug, stationHint(station.name, station.logo))
}

/** World tile tap: country tiles open the Country page; genre tiles open Genre. */
private fun worldTarget(tile: LiveWorldTile): Screen? = if (tile.type == "country") {
    // Any type other than "country" is treated as a genre tile. A country tile without countryId
    // has no target.
    tile.countryId?.let { Screen.Country(it, tile.label) }
} else {
    tile.genreSlug?.takeIf { isCatalogSlug(it) }?.let { Screen.Genre(it) }
}

/**
 * ("A", null, "", "B") gives "A · B". All null or empty gives null, not "".
 */
private fun joinParts(vararg parts: String?): String? =
    parts.filterNotNull().filter { it.isNotEmpty() }.joinToString(" · ").takeIf { it.isNotEmpty() }

private fun stationCard(station: CatalogStation, subtitle: String?, pool: Map<String, CatalogStation>): ShelfCard =
    ShelfCard(
        id = "radio:${station.id}",
        title = station.name,
        subtitle = subtitle,
        artwork = station.logo,
        logo = true,
        live = true,
        play = stationPlayable(station, pool)?.let { PlayAction.Now(listOf(it)) },
        stationSlug = station.slug,
    )

/** On-Air bubbles: the hero's song plus each world tile's top song, most
 *  stations first. Songs without an Artist page or on no station are skipped;
 *  fewer than 4 → no row. */
private fun bubbles(live: HomeLive): List<OnAirBubble> {
    // Sorting before distinctBy means the copy with the highest stationCount wins when a key
    // repeats, since distinctBy keeps the first.
    val candidates = buildList<LiveSong> {
        live.hero?.song?.let { add(it) }
        live.world.forEach { add(it.top) }
    }.sortedByDescending { it.stationCount }
    // No chart songs here: the chart is its own block.
    val out = candidates
        .filter { songTarget(it.songSlug, it.artistSlug) != null && it.stationCount >= 1 }
        .distinctBy { it.key }
        .take(MAX_BUBBLES)
        .map { OnAirBubble(it.key, it.title, it.artist, it.artwork, songTarget(it.songSlug, it.artistSlug)!!) }
    // The threshold counts entries after dedupe and the 12-cap, so 5 candidates sharing 3 keys
    // yield no row.
    return if (out.size >= MIN_BUBBLES) out else emptyList()
}

private fun shelves(page: HomePage?, clips: List<ClipCircle>, media: MediaFilter): List<HomeBlock.Shelf> {
    val wantRadio = media == MediaFilter.ALL || media == MediaFilter.RADIO
    val wantPodcasts = media == MediaFilter.ALL || media == MediaFilter.PODCASTS
    val wantBooks = media == MediaFilter.ALL || media == MediaFilter.BOOKS
    val live = page?.live
    // Station pool for the play handoff of station cards, built from the page's own pools.
    val pool = buildMap {
        page?.stations?.forEach { put(it.id, it) }
        // An id already in stations keeps that entry; featured only fills a gap.
        page?.featured?.let { if (!containsKey(it.id)) put(it.id, it) }
    }
    return buildList {
        if (page != null && wantRadio) {
            val hot = live?.hot.orEmpty()
            // Fewer than 6 hot stations switches to Trending from the page's own stations.
            if (hot.size >= MIN_HOT) {
                add(HomeBlock.Shelf(ShelfId.HOT, hot.take(MAX_CARDS).map {
                    stationCard(it.station, joinParts(it.nowTitle, it.nowArtist), pool)
                }))
            } else {
                add(HomeBlock.Shelf(ShelfId.TRENDING, page.stations.take(MAX_CARDS).map {
                    stationCard(it, joinParts(it.genre, it.city ?: it.country), pool)
                }))
            }
        }
        clipsShelf(clips, media)?.let { add(it) }
        if (page != null && wantPodcasts) {
            val shows = live?.shows.orEmpty()
            // Only shows of at least 30 minutes count toward the 8, but the shelf then takes the
            // first 12 of all shows.
            if (shows.count { it.minutes >= MIN_SHOW_MINUTES } >= MIN_SHOWS) {
                add(HomeBlock.Shelf(ShelfId.MOST_PLAYED_PODCASTS, shows.take(MAX_CARDS).map {
                    ShelfCard(id = "podcast:${it.slug}", title = it.title, subtitle = null, artwork = it.image,
                        logo = false, live = false, play = null, podcastSlug = it.slug)
                }))
            } else {
                add(HomeBlock.Shelf(ShelfId.POPULAR_PODCASTS, page.podcasts.take(MAX_CARDS).map {
                    ShelfCard(id = "podcast:${it.id}", title = it.title, subtitle = it.author, artwork = it.image,
                        logo = false, live = false, play = null, podcastSlug = it.slug)
                }))
            }
        }
        if (page != null && wantBooks) {
            add(HomeBlock.Shelf(ShelfId.POPULAR_BOOKS, page.books.take(MAX_CARDS).map {
                ShelfCard(id = "book:${it.id}", title = it.title, subtitle = it.author, artwork = it.cover,
                    logo = false, live = false, play = PlayAction.Book(it.slug), bookSlug = it.slug)
            }))
        }
    }
}

/** Clips shelf: shown for the All and Podcasts chips when there are clips,
 *  capped like the other shelves. */
private fun clipsShelf(clips: List<ClipCircle>, media: MediaFilter): HomeBlock.Shelf? {
    if (media != MediaFilter.ALL && media != MediaFilter.PODCASTS) return null
    if (clips.isEmpty()) return null
    // Clips go in the clips list with empty cards, which is why the non-empty filter below checks
    // both lists.
    return HomeBlock.Shelf(ShelfId.CLIPS, emptyList(), clips.take(MAX_CARDS).map {
        ClipCard(it.code, it.title, it.artwork, clipTarget(it.code), it.durationMs, it.show)
    })
}

/** The whole hub view, in order:
 *   1. `Hero`     — the live hero
 *   2. `OnAir`    — the on-air song bubbles
 *   3. `Chart`    — the chart, when it has enough rows
 *   4. Shelves    — Hot/Trending, Podcasts, Books
 *   5. `World`    — country and genre tiles
 *   6. Clips      — the Clips shelf
 *  Blocks 1–3, 5 and the move of Clips to the end apply only with live data
 *  and the All or Radio chip; otherwise the shelves come in their own order. */
fun buildHomeView(page: HomePage?, pageStoredAtMs: Long, clips: List<ClipCircle>, media: MediaFilter): List<HomeBlock> {
    val live = page?.live
    val songBlocks = live != null && (media == MediaFilter.ALL || media == MediaFilter.RADIO)

    // Empty shelves are dropped, e.g. Trending when page.stations is empty.
    val merged = shelves(page, clips, media).filter { it.cards.isNotEmpty() || it.clips.isNotEmpty() }
    // With the live blocks, the Clips shelf is taken out here and added last.
    val rest = if (songBlocks) merged.filter { it.id != ShelfId.CLIPS } else merged

    return buildList {
        if (page != null && live != null && songBlocks) {
            // Station pool for the hero's play handoff.
            val pool = buildMap {
                page.stations.forEach { put(it.id, it) }
                page.featured?.let { if (!containsKey(it.id)) put(it.id, it) }
            }
            live.hero?.let { hero ->
                val play = hero.station?.let { stationPlayable(it, pool) }?.let { PlayAction.Now(listOf(it)) }
                // The hero is added even when play is null, i.e. no station or none playable.
                add(HomeBlock.Hero(hero, play, heroTarget(hero)))
            }
            bubbles(live).takeIf { it.isNotEmpty() }?.let { add(HomeBlock.OnAir(it)) }
            // Entries keep a null target when songTarget finds no Artist page.
            if (live.chart.size >= MIN_CHART) {
                add(HomeBlock.Chart(live.chart.map {
                    ChartEntry(it, songTarget(it.songSlug, it.artistSlug))
                }))
            }
        }
        addAll(rest)
        if (live != null && songBlocks) {
            // Tiles without a tap target are dropped.
            val tiles = live.world.mapNotNull { tile ->
                val target = worldTarget(tile) ?: return@mapNotNull null
                // Key falls back countryCode, then genreSlug, then label, e.g. a genre tile with
                // slug "jazz" gets "genre:jazz".
                WorldTile("${tile.type}:${tile.countryCode ?: tile.genreSlug ?: tile.label}",
                    tile.label, tile.stationCount, tile.top, target)
            }
            // Counted after untargetable tiles are dropped, so 5 tiles with 2 lacking targets give
            // no World block.
            if (tiles.size >= MIN_WORLD) add(HomeBlock.World(tiles))
        }
        // Last: the Clips shelf.
        if (songBlocks) {
            // Clips is re-added only if it survived the non-empty filter above; with the Radio
            // chip clipsShelf never made one.
            merged.firstOrNull { it.id == ShelfId.CLIPS }?.let { add(it) }
        }
    }
}
