/*
 * Builds a one-page, newest-first show view from locally cached feed and episode rows, formatting
 * each publish time with rfc3339Of, a pure epoch-seconds-to-UTC converter.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.ShowRecord
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.store.db.Source_episode
import com.talsatix.shared.store.db.Source_feed

/** Build a single-page [ShowPage] from locally cached rows, newest first. */
fun localShowPage(feed: Source_feed, rows: List<Source_episode>): ShowPage? {
    // No rows yields null, not an empty page.
    if (rows.isEmpty()) return null
    // Equal publish times fall back to ascending guid for a stable order; a stored season of 0
    // becomes null.
    val episodes = rows
        .sortedWith(compareByDescending<Source_episode> { it.published_s }.thenBy { it.guid })
        .map { ep ->
            CatalogEpisode(
                id = ep.episode_id ?: ep.local_id,
                slug = ep.episode_slug ?: "",
                title = ep.title,
                audioUrl = ep.audio_url,
                image = ep.image_url,
                durationSeconds = ep.duration_s,
                publishedAt = rfc3339Of(ep.published_s),
                season = ep.season.toInt().takeIf { it != 0 },
                number = ep.episode_number?.toInt(),
                type = ep.episode_type.takeIf { it.isNotEmpty() },
            )
        }
    // All rows fit on one page, so the paging fields are fixed.
    return ShowPage(
        show = ShowRecord(
            podcast = CatalogPodcast(
                id = feed.show_id,
                slug = feed.show_slug,
                title = feed.show_title,
                image = feed.image_url,
            ),
            episodeCount = episodes.size,
        ),
        episodes = episodes,
        page = 1,
        totalPages = 1,
        hasNext = false,
        sort = ShowSort.NEWEST,
    )
}

/** Epoch seconds → RFC3339 (`YYYY-MM-DDTHH:MM:SSZ`) in UTC. */
fun rfc3339Of(epochSeconds: Long): String {
    // Days since 1970-01-01 → civil date.
    val days = Math.floorDiv(epochSeconds, 86400L)
    // floorDiv keeps sod in 0..86399 even for negative inputs.
    val sod = (epochSeconds - days * 86400L).toInt()
    // Counting from 0000-03-01 puts the leap day at each year's end; eras are 400 years of 146097
    // days.
    val z = days + 719468
    val era = Math.floorDiv(z, 146097L)
    val doe = z - era * 146097
    // For epoch 0: z=719468, era=4, doe=135080, yoe=369, then doy=306, mp=10, d=1, m=1.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    var y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
    // March-based years put January and February in the next civil year, so 1969 becomes 1970.
    if (m <= 2) y += 1
    fun two(n: Int) = n.toString().padStart(2, '0')
    val year = y.toString().padStart(4, '0')
    val h = sod / 3600
    val mi = (sod / 60) % 60
    val s = sod % 60
    return "$year-${two(m)}-${two(d)}T${two(h)}:${two(mi)}:${two(s)}Z"
}
