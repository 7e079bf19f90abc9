package com.talsatix.shared.library

import com.talsatix.shared.player.decodePlayableObject
import com.talsatix.shared.player.encodePlayableObject
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.WriteResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Persistence keys and caps. */
const val SAVED_SETTING: String = "saved.episodes.v1"
const val BOOKMARKS_SETTING: String = "saved.bookmarks.v1"
const val SAVED_MAX: Int = 500
const val BOOKMARKS_PER_EPISODE_MAX: Int = 50
const val BOOKMARKS_MAX: Int = 1000
const val BOOKMARK_NOTE_MAX: Int = 280
const val BOOKMARK_MERGE_MS: Long = 3000

/** Whether an episode is saved (by id). */
fun isSaved(list: List<SavedEpisode>, episodeId: String): Boolean = list.any { it.item.id == episodeId }

/** Adds (or re-saves) an episode: dedupes by id, most-recent first, capped at [SAVED_MAX]. */
fun addSaved(list: List<SavedEpisode>, ep: SavedEpisode): List<SavedEpisode> =
    (listOf(ep) + list.filter { it.item.id != ep.item.id }).take(SAVED_MAX)

/** Removes an episode by id. */
fun removeSaved(list: List<SavedEpisode>, episodeId: String): List<SavedEpisode> =
    list.filter { it.item.id != episodeId }

/** Removes the episode if it is saved, otherwise adds [ep] at the most-recent position. */
fun toggleSaved(list: List<SavedEpisode>, ep: SavedEpisode): List<SavedEpisode> =
    if (isSaved(list, ep.item.id)) removeSaved(list, ep.item.id) else addSaved(list, ep)

/** Adds a bookmark at the position rounded down to the second -- or MOVES an existing bookmark of the
 *  same episode within [BOOKMARK_MERGE_MS] of it (the closest, then the earliest) to that position.
 *  When a new bookmark breaks a cap, the oldest `createdAtMs` (then lowest id) is evicted, first per
 *  episode, then globally; the new bookmark itself is never evicted. */
fun addBookmark(
    all: List<Bookmark>,
    episodeId: String,
    positionMs: Long,
    id: String,
    nowMs: Long,
): BookmarkAdd {
    // Floors to the whole second and clamps negatives to 0, e.g. 12,345 -> 12,000 and -500 -> 0,
    // so nearby taps land on the same value.
    val at = (positionMs.coerceAtLeast(0L) / 1000) * 1000
    // Only the same episode within 3000 ms counts. Ties go to the earlier position, e.g. with
    // 10,000 and 14,000 both 2,000 from 12,000, the one at 10,000 moves.
    val near = all
        .filter { it.episodeId == episodeId && kotlin.math.abs(it.positionMs - at) <= BOOKMARK_MERGE_MS }
        .minWithOrNull(compareBy<Bookmark> { kotlin.math.abs(it.positionMs - at) }.thenBy { it.positionMs })
    if (near != null) {
        val moved = near.copy(positionMs = at)
        // A move keeps id, note and createdAtMs and the list order; the count is unchanged, so no
        // cap check is needed.
        return BookmarkAdd(all.map { if (it.id == near.id) moved else it }, moved, true)
    }
    val made = Bookmark(id, episodeId, at, "", nowMs)
    var out = all + made
    if (out.count { it.episodeId == episodeId } > BOOKMARKS_PER_EPISODE_MAX) {
        // Excluding the new id is what keeps the new bookmark from being evicted.
        val drop = out.filter { it.episodeId == episodeId && it.id != id }
            .minWith(compareBy<Bookmark> { it.createdAtMs }.thenBy { it.id })
        out = out.filter { it.id != drop.id }
    }
    // Checked after the per-episode eviction, so when the episode cap already dropped one the
    // global count is back under and nothing else goes.
    if (out.size > BOOKMARKS_MAX) {
        val drop = out.filter { it.id != id }
            .minWith(compareBy<Bookmark> { it.createdAtMs }.thenBy { it.id })
        out = out.filter { it.id != drop.id }
    }
    return BookmarkAdd(out, made, false)
}

/** Cleans a note for persistence AND edit: drops control chars, trims, caps at [BOOKMARK_NOTE_MAX]. */
fun cleanNote(raw: String): String =
    raw.filter { !it.isISOControl() }.trim().take(BOOKMARK_NOTE_MAX).trim()

/** Sets (or clears) a bookmark's note. */
fun editNote(all: List<Bookmark>, id: String, note: String): List<Bookmark> {
    // An empty result clears the note; an unknown id leaves the list unchanged.
    val clean = cleanNote(note)
    return all.map { if (it.id == id) it.copy(note = clean) else it }
}

/** Removes a bookmark. */
fun removeBookmark(all: List<Bookmark>, id: String): List<Bookmark> = all.filter { it.id != id }

/** Bookmarks for one episode, ordered by position (then id). */
fun bookmarksFor(all: List<Bookmark>, episodeId: String): List<Bookmark> =
    all.filter { it.episodeId == episodeId }.sortedWith(compareBy<Bookmark> { it.positionMs }.thenBy { it.id })

/** The bookmarks screen's rows: the episode comes from its saved entry, else from a cached snapshot; a bookmark with neither is dropped. Most recently created first. */
fun bookmarkRows(all: List<Bookmark>, saved: List<SavedEpisode>, known: Map<String, KnownEpisode>): List<BookmarkRow> {
    // Saved entries win over cached snapshots; with repeated saved ids the last one is used.
    val byId = saved.associateBy { it.item.id }
    return all
        .sortedWith(compareByDescending<Bookmark> { it.createdAtMs }.thenBy { it.id })
        .mapNotNull { b -> byId[b.episodeId]?.let { BookmarkRow(b, it.item, it.showTitle) } ?: known[b.episodeId]?.let { k -> BookmarkRow(b, k.item, k.showTitle) } }
}

/** Drops snapshots no bookmark references. */
fun pruneKnown(all: List<Bookmark>, known: Map<String, KnownEpisode>): Map<String, KnownEpisode> {
    val used = all.map { it.episodeId }.toSet()
    return known.filterKeys { it in used }
}

/** Diffs two saved sets into backend adds/removes by presence only. Only items with a `ref`
 *  participate, keyed by `ref.id` and carrying `ref.parentId`; removals come first. */
fun savedChanges(old: List<SavedEpisode>, new: List<SavedEpisode>): List<SavedChange> {
    // With a repeated ref id, toMap keeps the last parentId.
    val before = old.mapNotNull { s -> s.item.ref?.let { it.id to it.parentId } }.toMap()
    val after = new.mapNotNull { s -> s.item.ref?.let { it.id to it.parentId } }.toMap()
    return before.filterKeys { it !in after }.map { (id, pod) -> SavedChange(id, pod, false) } +
        after.filterKeys { it !in before }.map { (id, pod) -> SavedChange(id, pod, true) }
}

/** Ids whose bookmark changed between two lists -- added, removed, or mutated. */
fun bookmarkChanges(old: List<Bookmark>, new: List<Bookmark>): Set<String> {
    val before = old.associateBy { it.id }
    val after = new.associateBy { it.id }
    // Uses equality, so a changed note or position counts. Insertion order gives old ids first,
    // then ids only in the new list.
    return (before.keys + after.keys).filterTo(LinkedHashSet()) { before[it] != after[it] }
}

/** Stores [value] as the account's saved episodes; each add or remove against the stored list goes out through sync. */
fun LocalStore.saveSaved(account: AccountId, value: List<SavedEpisode>): WriteResult =
    putSaved(account, value, savedChanges(decodeSaved(setting(account, SAVED_SETTING)).value, value))

/** Stores [value] as the account's bookmarks; each changed bookmark goes out through sync. */
fun LocalStore.saveBookmarks(account: AccountId, value: BookmarkBook): WriteResult =
    putBookmarks(account, value, bookmarkChanges(decodeBookmarks(setting(account, BOOKMARKS_SETTING)).value.bookmarks, value.bookmarks))

/** Unions the account and guest sets: one entry per episode id, the newest `savedAtMs` survives,
 *  then most-recent first, capped at [SAVED_MAX]. */
fun mergeSaved(account: List<SavedEpisode>, guest: List<SavedEpisode>): List<SavedEpisode> =
    (account + guest)
        .groupBy { it.item.id }
        .values
        .map { g -> g.maxBy { it.savedAtMs } }
        .sortedWith(compareByDescending<SavedEpisode> { it.savedAtMs }.thenBy { it.item.id })
        .take(SAVED_MAX)

/** Unions the guest book into the account book. The account wins on a bookmark-id collision; the
 *  result is re-capped per episode and globally, keeping the most recent, and `known` is pruned to
 *  the kept bookmarks (account snapshots win). */
fun mergeBookmarks(account: BookmarkBook, guest: BookmarkBook): BookmarkBook {
    val seen = account.bookmarks.map { it.id }.toHashSet()
    // Keeps a guest bookmark only when its id is new to the set, which also drops repeated guest
    // ids after the first.
    val all = (account.bookmarks + guest.bookmarks.filterNot { !seen.add(it.id) })
        .sortedWith(compareByDescending<Bookmark> { it.createdAtMs }.thenBy { it.id })
    val perEpisode = HashMap<String, Int>()
    val kept = ArrayList<Bookmark>()
    for (b in all) {
        // Walking newest first, an over-cap bookmark is skipped while later ones of other episodes
        // can still be kept, until the global cap fills.
        val n = (perEpisode[b.episodeId] ?: 0) + 1
        if (n <= BOOKMARKS_PER_EPISODE_MAX && kept.size < BOOKMARKS_MAX) { perEpisode[b.episodeId] = n; kept += b }
    }
    // In a map `+` the right side wins on a shared key, so account snapshots replace guest ones.
    return BookmarkBook(kept, pruneKnown(kept, guest.known + account.known))
}

// ---- versioned JSON, tolerant per-entry (a malformed entry drops, never corrupts the rest) ----

/** The persisted saved-episodes envelope, versioned. */
fun encodeSaved(list: List<SavedEpisode>): String = buildJsonObject {
    put("v", 1)
    put("eps", buildJsonArray {
        for (s in list) add(buildJsonObject {
            put("at", s.savedAtMs)
            s.showTitle?.let { put("st", it) }
            put("item", encodePlayableObject(s.item))
        })
    })
}.toString()

/** Tolerant saved-episodes decode: a malformed envelope -> empty and flagged corrupted; a malformed
 *  ENTRY is dropped alone; entries are deduped by id and capped at [SAVED_MAX]. */
fun decodeSaved(raw: String?): Decoded<List<SavedEpisode>> {
    // Null or blank is a normal empty state, not corruption.
    if (raw.isNullOrBlank()) return Decoded(emptyList(), false)
    return try {
        val obj = Json.parseToJsonElement(raw) as? JsonObject ?: return Decoded(emptyList(), true)
        val arr = obj["eps"] as? JsonArray ?: return Decoded(emptyList(), true)
        // distinctBy keeps the first entry per id, and the cap applies after dedupe.
        Decoded(arr.mapNotNull { (it as? JsonObject)?.let(::savedOf) }.distinctBy { it.item.id }.take(SAVED_MAX), false)
    } catch (e: Exception) { Decoded(emptyList(), true) }
}

private fun savedOf(e: JsonObject): SavedEpisode? {
    val item = (e["item"] as? JsonObject)?.let(::decodePlayableObject) ?: return null
    // An entry without a numeric `at` is dropped; a missing `st` leaves the show title null.
    return SavedEpisode(item, e.str("st"), e.long("at") ?: return null)
}

/** The persisted bookmarks envelope: the bookmarks PLUS the pruned `known` snapshots. */
fun encodeBookmarks(book: BookmarkBook): String = buildJsonObject {
    put("v", 1)
    put("bm", buildJsonArray {
        for (b in book.bookmarks) add(buildJsonObject {
            put("id", b.id); put("ep", b.episodeId); put("ms", b.positionMs); put("n", b.note); put("at", b.createdAtMs)
        })
    })
    put("eps", buildJsonArray {
        for ((id, k) in pruneKnown(book.bookmarks, book.known)) add(buildJsonObject {
            put("id", id)
            k.showTitle?.let { put("st", it) }
            put("item", encodePlayableObject(k.item))
        })
    })
}.toString()

/** Tolerant bookmarks decode: a malformed envelope -> empty and flagged corrupted; malformed entries
 *  are dropped; a missing or non-array `eps` is ignored. */
fun decodeBookmarks(raw: String?): Decoded<BookmarkBook> {
    if (raw.isNullOrBlank()) return Decoded(BookmarkBook(), false)
    return try {
        val obj = Json.parseToJsonElement(raw) as? JsonObject ?: return Decoded(BookmarkBook(), true)
        val arr = obj["bm"] as? JsonArray ?: return Decoded(BookmarkBook(), true)
        val seen = hashSetOf<String>()
        val list = arr.mapNotNull { el ->
            // Duplicate ids are rejected; the first one wins.
            val e = el as? JsonObject ?: return@mapNotNull null
            val id = e.str("id") ?: return@mapNotNull null
            if (!seen.add(id)) return@mapNotNull null
            // A missing `at` becomes 0, so such bookmarks sort last and are evicted first. Notes
            // are re-cleaned on load; positions are taken as stored.
            Bookmark(id, e.str("ep") ?: return@mapNotNull null, e.long("ms") ?: return@mapNotNull null, cleanNote(e.str("n") ?: ""), e.long("at") ?: 0L)
        }.take(BOOKMARKS_MAX)
        val known = HashMap<String, KnownEpisode>()
        (obj["eps"] as? JsonArray ?: return Decoded(BookmarkBook(list, known), false)).forEach { el ->
            val e = el as? JsonObject ?: return@forEach
            val item = (e["item"] as? JsonObject)?.let(::decodePlayableObject) ?: return@forEach
            // Without an `id` the snapshot is keyed by its item's id; a later entry with the same
            // key overwrites an earlier one.
            known[e.str("id") ?: item.id] = KnownEpisode(item, e.str("st"))
        }
        Decoded(BookmarkBook(list, known), false)
    } catch (e: Exception) { Decoded(BookmarkBook(), true) }
}

// ---- a JsonObject field that is ACTUALLY the requested primitive shape (a number where a string is
// ---- expected -- or vice versa -- counts as absent) ----
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
/**
 * longOrNull also rejects a fractional number such as 1.5, which then counts as absent.
 */
private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/** Episode share link pinned to the player time as a `t` query parameter in whole seconds; under
 *  one second the base URL is returned unchanged. */
fun shareUrlAt(baseUrl: String, positionMs: Long): String {
    // 90,500 ms -> 90; anything under 1,000 ms gives 0 and the base is returned.
    val s = positionMs / 1000
    if (s < 1) return baseUrl
    // The fragment is set aside so `t` goes before it, e.g. `a?b=1#c` -> `a?b=1&t=90#c`.
    val hash = baseUrl.indexOf('#')
    val head = if (hash >= 0) baseUrl.substring(0, hash) else baseUrl
    val tail = if (hash >= 0) baseUrl.substring(hash) else ""
    // A base whose query already carries a `t` is returned whole, fragment and all.
    if (head.substringAfter('?', "").split('&').any { it.startsWith("t=") }) return baseUrl
    val sep = when {
        '?' !in head -> "?"
        // A query that already ends in `?` or `&` needs no extra separator.
        head.endsWith("?") || head.endsWith("&") -> ""
        else -> "&"
    }
    return "$head${sep}t=$s$tail"
}

/** Timecode label for a moment: `m:ss`, or `h:mm:ss` once it crosses an hour. */
fun timeLabel(positionMs: Long): String {
    // 3,725,000 ms -> 1:02:05 and 65,000 ms -> 1:05; minutes are padded only when hours show.
    val s = positionMs.coerceAtLeast(0L) / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "$h:${m.twoDigits()}:${sec.twoDigits()}" else "$m:${sec.twoDigits()}"
}

/**
 * Inputs here are 0..59, so one leading zero suffices.
 */
private fun Long.twoDigits(): String = if (this < 10) "0$this" else "$this"
