package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode

const val MAX_SHOW_PAGE = 20

/**
 * The sorts offered to the user, in this order; OTHER is left out.
 */
val SHOW_SORT_CHOICES = listOf(ShowSort.SERIES, ShowSort.NEWEST, ShowSort.OLDEST)

// The sections the show view renders for this page, in order.
fun showSections(page: ShowPage, extra: List<CatalogEpisode>): List<ShowSection> =
    buildList {
        add(ShowSection.HERO)
        // PLAY appears when the first episode of the page, or failing that the first extra
        // episode, has audio.
        if ((page.episodes.firstOrNull() ?: extra.firstOrNull())?.audioUrl != null) add(ShowSection.PLAY)
        if (page.show.description != null || page.show.website != null) add(ShowSection.ABOUT)
        add(ShowSection.EPISODES)
        // Hidden at MAX_SHOW_PAGE even when hasNext, because showPageRequest refuses any page past
        // it.
        if (page.hasNext && page.page < MAX_SHOW_PAGE) add(ShowSection.MORE_BUTTON)
        add(ShowSection.SITE)
    }

fun episodeMeta(e: CatalogEpisode): EpisodeMeta =
    EpisodeMeta(
        e.season,
        e.number,
        when (e.type) {
            "trailer" -> EpisodeKind.TRAILER
            "bonus" -> EpisodeKind.BONUS
            else -> EpisodeKind.NORMAL
        },
        e.durationSeconds,
    )

/* The episode list with a season head before each contiguous run of one season; heads
 * are only added in series order. */
fun showListRows(sort: ShowSort, episodes: List<CatalogEpisode>): List<ShowListRow> =
    buildList {
        // A null season resets the run, so seasons 1, 1, null, 1 get heads before the first and
        // the fourth episode.
        var run: Int? = null
        for (e in episodes) {
            val season = if (sort == ShowSort.SERIES) e.season else null
            if (season != null && (run == null || season != run)) add(ShowListRow.SeasonHead(season, e.id))
            run = season
            add(ShowListRow.Episode(e))
        }
    }
