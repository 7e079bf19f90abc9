package com.talsatix.shared.library

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.station.stationHint
import com.talsatix.shared.store.RecentEntry
import com.talsatix.shared.store.RecordKind

/*
 * History kind+slug bridge. The local history descriptor can't genuinely
 * distinguish an episode from a book chapter (both carry the same ref/kind
 * shape), so the route discriminates from (descriptor kind, ref).
 */

/** recent_play's (kind,id) for an envelope, or null if not derivable. */
internal fun recentKeyOf(item: PlayableItem): Pair<RecordKind, String>? = when (item.kind) {
    // An id that is exactly "radio:" leaves an empty key, which counts as not derivable.
    PlayableKind.RADIO -> item.id.removePrefix("radio:").ifEmpty { null }?.let { RecordKind.STATION to it }
    PlayableKind.PODCAST_EPISODE -> item.ref?.let { RecordKind.EPISODE to it.id }
    // Keyed by the book (parentId), not the chapter, so all chapters of one book share one history
    // key.
    PlayableKind.AUDIOBOOK_CHAPTER -> item.ref?.let { RecordKind.BOOK to it.parentId }
}

fun historyRowOf(e: RecentEntry): HistoryRow? {
    // Returns null when the stored descriptor doesn't decode.
    val item = decodePlayable(e.descriptor) ?: return null
    val ref = item.ref
    val screen = when (e.kind) {
        // An empty slug counts as absent, which leaves the row non-navigable.
        RecordKind.STATION -> item.stationSlug?.ifEmpty { null }?.let { Screen.PlayStation(it, stationHint(item.title, item.artwork)) }
        RecordKind.EPISODE -> {
            val p = ref?.podcastSlug; val ep = ref?.episodeSlug
            // Both slugs are required to open the episode.
            if (p != null && ep != null) Screen.Episode(p, ep) else null
        }
        RecordKind.BOOK -> ref?.bookSlug?.let { Screen.Book(it) } // legacy descriptor can't tell chapter → detail screen
        else -> null
    }
    return HistoryRow(
        kind = e.kind, id = e.id,
        title = item.title, subtitle = item.subtitle, artwork = item.artwork,
        target = screen,
        play = item.takeIf { e.kind != RecordKind.BOOK },
        item = item,
    )
}
