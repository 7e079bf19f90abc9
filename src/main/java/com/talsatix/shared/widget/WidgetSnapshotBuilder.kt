package com.talsatix.shared.widget

import com.talsatix.shared.car.CarIds
import com.talsatix.shared.car.CarSectionId
import com.talsatix.shared.car.CarSource
import com.talsatix.shared.car.carResolve
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.historyRowOf
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.store.RecordKind

/**
 * Build the [WidgetSnapshot] for the rich-widget contract. Favourite stations + subscribed shows +
 * favourite books (deduped per play id) form the shortcuts, recents the last items — all
 * resolvable and capped (8 each), so a tap always lands. Artwork is turned into a display value by
 * the shell's [artName]. The up-next count is the given [queueSize].
 */
fun buildWidgetSnapshot(
    source: CarSource,
    now: NowCard?,
    queueSize: Int,
    labels: WidgetLabels,
    nowMs: Long,
    artName: (String?) -> String,
    locale: String = "en",
    ): WidgetSnapshot {
    // Order sets priority: stations, then shows, then books. distinctBy keeps the first tile per
    // play id, the filter drops ids that no longer resolve, and take(8) runs last so unresolvable
    // tiles never use up one of the eight slots.
    val favourites = buildList {
        addAll(source.favouriteStations().map { it.tile("radio:${it.id}", artName) })
        addAll(source.subscriptions().map {
            it.tile(CarIds.node(CarSectionId.PODCASTS_SHOWS, it.id), artName)
        })
        addAll(source.favouriteBooks().map {
            it.tile(CarIds.node(CarSectionId.BOOKS_FAVOURITES, it.id), artName)
        })
    }
        .distinctBy { it.playId }
        .filter { it.playId.isResolvable(source, nowMs) }
        .take(WidgetJson.MAX_TILES)
    // Entries whose descriptor fails to decode are skipped. The title prefers the history row's
    // title and falls back to the playable's own.
    val recents = source.recents().mapNotNull { entry ->
        decodePlayable(entry.descriptor)?.let { playable ->
            ItemTile(
                playId = playable.id,
                kind = entry.kind.tileKind(),
                title = historyRowOf(entry)?.title ?: playable.title,
                art = artName(playable.artwork),
            )
        }
    }
        .distinctBy { it.playId }
        .filter { it.playId.isResolvable(source, nowMs) }
        .take(WidgetJson.MAX_TILES)
    return WidgetSnapshot(
        writtenAtMs = nowMs,
        locale = locale,
        now = now,
        favourites = favourites,
        recents = recents,
        upNextCount = queueSize,
        labels = labels,
    )
}

/**
 * A row with no title shows its id instead.
 */
private fun LibraryRow.tile(
    playId: String,
    artName: (String?) -> String,
    ): ItemTile = ItemTile(
    playId = playId,
    kind = this.kind.tileKind(),
    title = this.title ?: this.id,
    art = artName(this.artwork),
)

/**
 * The kind string is the enum constant's name in lowercase.
 */
private fun RecordKind.tileKind(): String = name.lowercase()

/**
 * Resolvable means carResolve gives a non-null result at nowMs.
 */
private fun String.isResolvable(source: CarSource, nowMs: Long): Boolean =
    carResolve(this, source, nowMs) != null
