@file:JvmName("EpisodeStateKt")

package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind

/** <5s played counts as unplayed; <=30s left counts as played. A `completed` flag
 *  always reads Played, regardless of position. */
const val UNPLAYED_UNDER_MS = 5_000L
const val PLAYED_WITHIN_MS = 30_000L

fun episodeState(positionMs: Long?, durationMs: Long?, completed: Boolean): EpisodeState {
    if (completed) return EpisodeState.Played
    val pos = positionMs ?: return EpisodeState.Unplayed
    if (pos < UNPLAYED_UNDER_MS) return EpisodeState.Unplayed
    // A zero or negative duration is treated as unknown, so Played is then reached only through
    // `completed`.
    val dur = durationMs?.takeIf { it > 0 }
    // With duration 600_000 and position 575_000, 25_000 ms are left, so the episode reads as
    // Played.
    if (dur != null && dur - pos <= PLAYED_WITHIN_MS) return EpisodeState.Played
    val fraction = dur?.let { (pos.toFloat() / it).coerceIn(0f, 1f) } ?: 0f
    val leftMs = dur?.let { it - pos }
    return EpisodeState.InProgress(fraction, leftMs)
}

/** With the unplayed filter, drop episodes read as Played; with the downloaded filter, drop ones not downloaded. */
fun passesFilter(filter: ShowFilter, state: EpisodeState?, downloaded: Boolean): Boolean {
    // A null or InProgress state passes the unplayed filter.
    if (filter.unplayed && state == EpisodeState.Played) return false
    if (filter.downloaded && !downloaded) return false
    return true
}

/**
 * Rebuild a list keeping only episodes matching [keep], and the season heads whose group
 * still has at least one episode. Order preserved.
 */
fun filterRows(rows: List<ShowListRow>, keep: (CatalogEpisode) -> Boolean): List<ShowListRow> {
    val out = ArrayList<ShowListRow>(rows.size)
    var pendingHead: ShowListRow.SeasonHead? = null
    for (row in rows) {
        // Episodes before any head are kept without one.
        when (row) {
            is ShowListRow.SeasonHead -> pendingHead = row
            is ShowListRow.Episode -> if (keep(row.episode)) {
                // A head is written only before its first kept episode, so seasons left empty
                // disappear.
                pendingHead?.let { out.add(it) }
                pendingHead = null
                out.add(row)
            }
        }
    }
    return out
}

/**
 * Mark an episode played/unplayed. Duration prefers the loaded episode's, falling back
 * to the stored row's; unplayed resets the position to 0.
 */
fun markInput(
    episodeId: String,
    podcastId: String,
    played: Boolean,
    stored: PositionInput?,
    knownDurationMs: Long?,
): PositionInput {
    val duration = knownDurationMs?.takeIf { it > 0 } ?: stored?.durationMs
    return PositionInput(
        kind = RecordKind.EPISODE,
        id = episodeId,
        parentId = stored?.parentId ?: podcastId,
        positionMs = if (played) maxOf(duration ?: 0L, maxOf(stored?.positionMs ?: 0L, 1L)) else 0L,
        durationMs = duration,
        completed = played,
    )
}
