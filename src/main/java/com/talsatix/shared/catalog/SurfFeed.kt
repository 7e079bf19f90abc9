package com.talsatix.shared.catalog

// ===========================================================================
//  Surf-feed: construcción de páginas + inserción en el feed.
//  Funciones puras (sin Android / sin red).
// ===========================================================================

// Constantes del surf-feed.
const val MAX_FEED = 48
const val PREFETCH_AHEAD = 3
/** Tamaño de la 1ª página (arranque). */
const val FIRST_LIMIT = 12
/** Tamaño de las páginas de prefetch. */
const val MORE_LIMIT = 8
const val MAX_LIKED = 10
const val MAX_NOPE = 50
const val MAX_EXCLUDE = 100
const val MAX_SHOWN = 120
/**
 * 14 days = 1,209,600,000 ms. The trailing L makes the constant a Long.
 */
const val SHOWN_TTL_MS = 14 * 24 * 60 * 60 * 1000L
const val MAX_MEMORY_NOPE = 300

/**
 * Convierte UNA emisora → [SurfPage], o null si no tiene streams
 * reproducibles. Puro.
 */
fun stationSurfPage(station: CatalogStation): SurfPage? {
    // Stations with nothing playable give no page.
    val play = stationPlayable(station, emptyMap()) ?: return null
    return SurfPage(
        id = play.id,
        title = station.name,
        subtitle = (listOfNotNull(station.city, station.country).joinToString(", ").ifEmpty { station.genre }),
        artwork = station.logo,
        logo = true,
        play = PlayAction.Now(listOf(play)),
        stationId = station.id,
        site = stationPath(station),
        genre = station.genre,
        imp = station.imp,
    )
}

/**
 * Páginas iniciales del surf a partir de la [HomePage], según el medio.
 * Deduplicadas por id y con tope [MAX_FEED].
 */
fun surfSeed(media: MediaFilter, page: HomePage?, storedAtMs: Long): List<SurfPage> {
    page ?: return emptyList()
    val result: List<SurfPage> = when (media) {
        // ALL builds its seed from stations only, like RADIO.
        MediaFilter.RADIO, MediaFilter.ALL ->
            page.stations.mapNotNull { stationSurfPage(it) }
        MediaFilter.PODCASTS -> page.podcasts.mapNotNull { podcast ->
            val ep = podcast.latestEpisode ?: return@mapNotNull null
            val play = episodePlayable(podcast, ep, storedAtMs) ?: return@mapNotNull null
            SurfPage(
                id = play.id,
                title = ep.title,
                subtitle = podcast.title,
                artwork = ep.image ?: podcast.image,
                logo = false,
                play = PlayAction.Now(listOf(play)),
                stationId = null,
                site = podcastPath(podcast.slug),
            )
        }
        MediaFilter.BOOKS -> page.books.map { book ->
            SurfPage(
                id = "audiobook:${book.id}",
                title = book.title,
                subtitle = book.author,
                artwork = book.cover,
                logo = false,
                play = PlayAction.Book(book.slug),
                stationId = null,
                site = bookPath(book.slug),
            )
        }
    }
    // Dedup por id (el mismo stream/libro no aparece dos veces) + tope.
    val seen = HashSet<String>()
    // Dedup runs before the cap, so the cap counts unique pages. The first copy wins and order is
    // kept.
    return result.filter { seen.add(it.id) }.take(MAX_FEED)
}

/**
 * Elige las páginas de arranque y su fuente: caché, red, seed o ninguna,
 * en ese orden de preferencia.
 */
fun surfFirstPages(cached: List<SurfPage>, fetched: List<SurfPage>, seed: List<SurfPage>): SurfFirst =
    when {
        // The cache wins even when the network returned pages.
        cached.isNotEmpty() -> SurfFirst(cached, SurfFirstSource.CACHE)
        fetched.isNotEmpty() -> SurfFirst(fetched, SurfFirstSource.NETWORK)
        seed.isNotEmpty() -> SurfFirst(seed, SurfFirstSource.SEED)
        else -> SurfFirst(emptyList(), SurfFirstSource.NONE)
    }

/**
 * ¿La entrada a la surf-tab espera a la red? Solo si el caché está vacío.
 */
fun surfEntryWaits(cached: List<SurfPage>): Boolean = cached.isEmpty()

/**
 * ¿Dispara prefetch de más páginas? Solo emisoras, feed no agotado/a tope,
 * no en vuelo, y el activo a ≤ PREFETCH_AHEAD del final. Puro.
 */
fun surfNeedsMore(state: SurfState, active: String?): Boolean {
    if (state.requested || state.exhausted) return false
    // Podcasts and books are never prefetched.
    if (state.media != MediaFilter.RADIO && state.media != MediaFilter.ALL) return false
    if (state.pages.size >= MAX_FEED) return false
    // Prefetch never fires if the active id is not in the feed.
    val idx = state.pages.indexOfFirst { it.id == active }
    if (idx < 0) return false
    // Counts the pages after the active one. Example: with 10 pages and the active one at index 6,
    // three remain, so prefetch fires.
    return (state.pages.size - 1 - idx) <= PREFETCH_AHEAD
}

/**
 * Fusiona páginas frescas tras el activo: el activo y lo anterior se
 * conservan; en APPEND también lo que le sigue. Lo fresco se añade al final,
 * deduplicado por id, y el resultado se recorta al tope. Puro.
 */
fun spliceFeed(
    pages: List<SurfPage>,
    activeId: String?,
    fresh: List<SurfPage>,
    mode: SpliceMode,
): List<SurfPage> {
    // A null or unknown active id gives -1, so the head is empty. REPLACE then keeps only fresh
    // pages, and APPEND keeps all current pages as the tail.
    val activeIdx = if (activeId != null) pages.indexOfFirst { it.id == activeId } else -1
    val head = pages.take(activeIdx + 1)
    val tail = if (mode == SpliceMode.APPEND) pages.drop(activeIdx + 1) else emptyList()
    val taken = HashSet<String>()
    (head + tail).forEach { taken.add(it.id) }
    // This also removes repeats within fresh itself, keeping the first copy.
    val add = fresh.filter { taken.add(it.id) }
    val out = head + tail + add
    // The head (active page and everything before it) is never cut, so the result can exceed
    // MAX_FEED. Example: a 50-page head keeps all 50 pages and drops the tail and all fresh pages.
    // The tail goes next, then fresh pages.
    return out.take(maxOf(MAX_FEED, head.size))
}

// ===========================================================================
//  LISTAS de aprendizaje locales (toggleLike/toggleNope): id de emisora. Puros.
// ===========================================================================

private fun pick(list: List<String>, id: String, limit: Int): List<String> =
    if (id in list) list - id else (list + id).takeLast(limit)

/** Toggle ♥ de una emisora. */
fun toggleLike(state: SurfState, stationId: String): SurfState =
    state.copy(liked = pick(state.liked, stationId, MAX_LIKED), nope = state.nope - stationId)

/** Toggle ✕ de una emisora. */
fun toggleNope(state: SurfState, stationId: String): SurfState =
    state.copy(nope = pick(state.nope, stationId, MAX_NOPE), liked = state.liked - stationId)
