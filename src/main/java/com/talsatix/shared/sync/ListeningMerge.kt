package com.talsatix.shared.sync

import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.KnownEpisode
import com.talsatix.shared.library.SAVED_MAX
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.cleanNote
import com.talsatix.shared.library.mergeBookmarks
import com.talsatix.shared.player.MAX_QUEUE
import com.talsatix.shared.player.queueEntryOf
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.QueueEntry

/**
 * Listening-data sync: the pure seed/merge helpers. Here: how a first sync
 * unions the device's library with the server's, and how later fetches turn
 * the server's state into the minimal correction for local state.
 */

/** Identity of a queue entry for the seed union (kind + id). */
fun QueueEntry.key(): Pair<String, String> = kind.name to id

/**
 * Turns the fetched wire state into domain values. Queue items that don't
 * resolve to a playable entry are dropped; the queue is capped at 500.
 */
fun resolveListening(state: ListeningState, nowMs: Long): ServerListening {
    // The cap counts only entries that resolved to something playable.
    val queue = state.queue.items.mapNotNull { w ->
        listeningPlayable(w, nowMs)?.let { queueEntryOf(it) }
    }.take(MAX_QUEUE)
    // If a podcastId repeats, the later entry wins.
    val prefs = state.showPrefs.associate { it.podcastId to prefsOf(it) }
    val bookmarks = state.bookmarks.map { w ->
        val media = mediaIdOfEpisode(w.episodeId)
        ServerBookmark(
            Bookmark(w.id, media, w.positionMs, cleanNote(w.note), w.createdAtMs),
            w.episode?.let { listeningPlayable(it, nowMs) },
        )
    }
    val saved = state.saved.map { w ->
        val item = w.episode?.let { listeningPlayable(it, nowMs) }
        ServerSaved(
            w.episodeId,
            item?.let { SavedEpisode(it, w.episode?.subtitle, w.savedAtMs) },
        )
    }
    return ServerListening(queue, state.queue.changedAtMs, prefs, bookmarks, saved)
}

/**
 * First enable on an already-listening device: the union — server order
 * first, then local-only entries appended. Dedup by (kind, id), capped to 500.
 * Returns the union and whether it DIFFERS from the server (⇒ one best-effort
 * write-back so both surfaces converge).
 */
fun seedQueue(
    server: List<QueueEntry>,
    local: List<QueueEntry>,
): Pair<List<QueueEntry>, Boolean> {
    val seen = server.mapTo(HashSet()) { it.key() }
    // seen.add returns false for a key already held, so this one filter drops local entries the
    // server has and also duplicates within local. The cap comes after the union, so local-only
    // entries are cut first.
    val merged = (server + local.filter { seen.add(it.key()) }).take(MAX_QUEUE)
    // Compares keys only, so entries that differ just in other fields never trigger a write-back.
    return merged to (merged.map { it.key() } != server.map { it.key() })
}

/**
 * Decompose the seed: which local entities the store must push and mark
 * pending because the server doesn't hold them yet (their ids are exactly the
 * local-only sets), and whether the seed produced a new queue to write back.
 *
 * Ids already PENDING are skipped: their push/unsave is already queued.
 */
fun seedListening(
    local: LocalListening,
    server: ServerListening,
    pending: PendingListening,
): ListeningSeed {
    val (queue, queueWriteBack) = seedQueue(server.queue, local.queue)
    val localOnlyPrefs =
        local.showPrefs.keys
        .filter { it !in server.showPrefs && it !in pending.showPrefs }.toSet()
    val localOnlyBookmarks =
        local.bookmarks.bookmarks.map { it.id }
        .filter { id ->
            server.bookmarks.none { it.bookmark.id == id } && id !in pending.bookmarks
        }
        .toSet()
    val localOnlySaved =
        local.saved.mapNotNull { it.item.ref?.id }
        .filter { id ->
            server.saved.none { it.episodeId == id } && id !in pending.saved
        }
        .toSet()
    return ListeningSeed(queue, queueWriteBack, localOnlyPrefs, localOnlyBookmarks,
        localOnlySaved)
}

/**
 * Correction of local state by a fetched server [ServerListening]. An id/slot
 * in the pending sets is local intent not yet pushed; it's skipped. Beyond
 * that:
 *  - queue: the server is returned ONLY when it differs from local and no push
 *    of ours is in flight — including server EMPTY;
 *  - prefs: server wins per id when it differs from local; a local id the
 *    server lacks is reset to defaults;
 *  - bookmarks/saved: see [mergeBookmarkParts] and [mergeSaved].
 * Each part is null when nothing changes.
 */
fun mergeParts(
    local: LocalListening,
    server: ServerListening,
    pending: PendingListening,
): ListeningMergeResult {
    // A null queueChangedAtMs leaves local alone. A non-null stamp with an empty server queue
    // clears the local queue.
    val queue = if (!pending.queue && server.queueChangedAtMs != null &&
        server.queue.map { it.key() } != local.queue.map { it.key() }
    ) {
        server.queue
    } else {
        null
    }

    val prefs = LinkedHashMap<String, ShowPrefs>()
    for ((id, wirePrefs) in server.showPrefs) {
        if (id in pending.showPrefs) continue
        // The wire carries no even volume or clear voice: the local values are kept.
        val serverPrefs = local.showPrefs[id]?.let { wirePrefs.copy(evenVolume = it.evenVolume, clearVoice = it.clearVoice) } ?: wirePrefs
        if (local.showPrefs[id] != serverPrefs) prefs[id] = serverPrefs
    }
    // Server lacks it (and ours isn't in flight) → reset to defaults.
    for (id in local.showPrefs.keys) {
        if (id !in server.showPrefs && id !in pending.showPrefs) {
            // This is only reached for ids the first loop never saw on the server.
            prefs[id] = ShowPrefs()
        }
    }

    return ListeningMergeResult(queue, prefs, mergeSaved(local, server, pending),
        mergeBookmarkParts(local, server, pending))
}

/**
 * Local saves are kept when they have no id, are still PENDING, or are still
 * on the server; others are dropped. Server-only saves are adopted (together
 * with their item so they render) only when neither local nor a pending entry
 * involves the id. Returns null when nothing changes; otherwise newest first,
 * capped at 500.
 */
private fun mergeSaved(
    local: LocalListening,
    server: ServerListening,
    pending: PendingListening,
): List<SavedEpisode>? {
    val serverIds = server.saved.mapTo(HashSet()) { it.episodeId }
    val kept = local.saved.filter { s ->
        val id = s.item.ref?.id
        id == null || id in pending.saved || id in serverIds
    }
    val have = kept.mapNotNullTo(HashSet()) { it.item.ref?.id }
    val localIds = local.saved.mapNotNullTo(HashSet()) { it.item.ref?.id }
    val adopted = server.saved.mapNotNull { r ->
        r.saved?.takeIf {
            r.episodeId !in have &&
                r.episodeId !in pending.saved && r.episodeId !in localIds
        }
    }
    // Nothing was dropped and nothing was adopted, so local stands as is. Its order isn't checked.
    if (adopted.isEmpty() && kept.size == local.saved.size) return null
    // Newest first, with ties broken by item id so the order is stable. For example, saves at 300
    // and 100 plus one adopted at 200 give 300, 200, 100.
    return (adopted + kept)
        .sortedWith(compareByDescending<SavedEpisode> { it.savedAtMs }.thenBy { it.item.id })
        .take(SAVED_MAX)
}

private fun mergeBookmarkParts(
    local: LocalListening,
    server: ServerListening,
    pending: PendingListening,
): BookmarkBook? {
    // Pending bookmarks are never clobbered by the server: local pending rows
    // are kept, and the fetched server copy of a pending id is ignored.
    val listOfLocal = local.bookmarks.bookmarks.filter { it.id in pending.bookmarks }
    val listFromServer = server.bookmarks.filter { it.bookmark.id !in pending.bookmarks }.map { it.bookmark }
    val localSavedById = local.saved.associateBy { it.item.id }
    val known = HashMap(local.bookmarks.known)
    for (bookmarkView in server.bookmarks) {
        val episodeId = bookmarkView.bookmark.episodeId
        // A bookmark with no resolvable episode adds nothing to known, though the bookmark itself
        // is still merged.
        val refItem = bookmarkView.item ?: continue
        // Existing known entries and episodes already in local saves are not overwritten.
        if (episodeId !in known && episodeId !in localSavedById) {
            known[episodeId] = KnownEpisode(refItem, refItem.subtitle)
        }
    }
    val next = mergeBookmarks(BookmarkBook(listOfLocal + listFromServer, known), BookmarkBook())
    // Compared as sets, so a change in order alone reports no change.
    val same = next.bookmarks.toSet() == local.bookmarks.bookmarks.toSet() &&
        next.known == local.bookmarks.known
    return if (same) null else next
}
