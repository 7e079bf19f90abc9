package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.nextChapterStart
import com.talsatix.shared.player.playableId
import com.talsatix.shared.player.previousChapterStart
import com.talsatix.shared.store.RecordKind

/**
 * Pure remote-button dispatch. The host owns every *act*; these functions only
 * answer whether a press WOULD do anything ([RemoteContext.hasTarget]) and what a
 * press DOES ([resolveRemote]), so both share one definition.
 */

/** The stored `setting` keys behind the three prefs. */
const val REMOTE_RADIO_SETTING = "remote.radio"
const val REMOTE_PODCAST_SETTING = "remote.podcast"
const val REMOTE_BOOK_SETTING = "remote.book"

/** Tolerant reads — an absent / unknown value falls back to the first-run default. */
fun parseRemoteRadio(stored: String?): RemoteRadio =
    RemoteRadio.entries.find { it.wire == stored?.trim() } ?: RemoteRadio.FAVOURITES

/**
 * Trim lets padded stored values match; null matches no entry and gives the default.
 */
fun parseRemotePodcast(stored: String?): RemotePodcast =
    RemotePodcast.entries.find { it.wire == stored?.trim() } ?: RemotePodcast.SKIP

fun parseRemoteBook(stored: String?): RemoteBook =
    RemoteBook.entries.find { it.wire == stored?.trim() } ?: RemoteBook.CHAPTER

/** Assemble the prefs from a `string(key)`-shaped read (host store or test map). */
fun remoteSettingsOf(deviceSetting: (String) -> String?): RemoteSettings = RemoteSettings(
    radio = parseRemoteRadio(deviceSetting(REMOTE_RADIO_SETTING)),
    podcast = parseRemotePodcast(deviceSetting(REMOTE_PODCAST_SETTING)),
    book = parseRemoteBook(deviceSetting(REMOTE_BOOK_SETTING)),
)

/**
 * The engine station ids the cycle sets draw from, built from the device tables so
 * [resolveRemote] never sees a repo. The surf set is the feed the Surf row rolls
 * ([carSurfFeed]), so remote targets stay inside what the car screens already offer.
 */
fun remoteStations(source: CarSource, nowMs: Long): RemoteStations {
    val data = CarData(source, nowMs)
    // Each list is deduplicated; with a repeat, indexOf always anchors on the first copy.
    return RemoteStations(
        favourites = data.favouriteStations
            .map { playableId(PlayableKind.RADIO, it.id) }.distinct(),
        recents = data.recents
            .filter { it.kind == RecordKind.STATION }
            .map { playableId(PlayableKind.RADIO, it.id) }.distinct(),
        surfFeed = carSurfFeed(source, nowMs).map { it.id }.distinct(),
    )
}

/** Would `press` do anything right now? (Greys out the Auto chip.) */
fun RemoteContext.hasTarget(press: RemotePress): Boolean =
    resolveRemote(press, this) != RemoteAction.None

/**
 * What pressing NEXT or PREVIOUS means for the playing kind. A press with nothing
 * to act on resolves to [RemoteAction.None].
 *   • radio — while surfing, cycles the surf feed; otherwise the natural next /
 *             previous item, else the station list chosen by the radio pref;
 *             `radio=OFF` disables the station list.
 *   • podcast — SKIP = `skipBy`; EPISODE = natural neighbour; CHAPTER seeks to
 *             the next / previous chapter start, falling back to skip when the
 *             episode has none (or no next one).
 *   • book — SKIP = `skipBy`; CHAPTER = next / previous chapter item.
 */
fun resolveRemote(press: RemotePress, now: RemoteContext): RemoteAction =
    when (now.kind) {
        PlayableKind.RADIO -> radio(press, now)
        PlayableKind.PODCAST_EPISODE -> podcast(press, now)
        PlayableKind.AUDIOBOOK_CHAPTER -> book(press, now)
    }

/**
 * Any press that is not NEXT counts as BACK.
 */
private fun skip(press: RemotePress): RemoteAction.SkipBy = RemoteAction.SkipBy(
    if (press == RemotePress.NEXT) SkipDir.FORWARD else SkipDir.BACK,
)

private fun radio(press: RemotePress, c: RemoteContext): RemoteAction {
    // Surf is checked before the pref, so radio=OFF does not stop surf cycling.
    if (c.surf) {
        val target = cycle(c.stations.surfFeed, c.itemId, press)
        return target?.let { RemoteAction.PlayItem(it) } ?: RemoteAction.None
    }
    // The natural neighbour wins; otherwise `radio=OFF` disables the station nav.
    if (press == RemotePress.NEXT && c.hasNext) return RemoteAction.NextItem
    if (press == RemotePress.PREVIOUS && c.hasPrevious) return RemoteAction.PreviousItem
    if (c.settings.radio == RemoteRadio.OFF) return RemoteAction.None
    val preferred = when (c.settings.radio) {
        RemoteRadio.RECENTS -> c.stations.recents
        // FAVOURITES needs ≥2 stations to cycle; below that, recents is the useful
        // list.
        RemoteRadio.OFF, RemoteRadio.FAVOURITES ->
            if (c.stations.favourites.size >= 2) c.stations.favourites else c.stations.recents
    }
    val target = cycle(preferred, c.itemId, press)
    return target?.let { RemoteAction.PlayItem(it) } ?: RemoteAction.None
}

/** Next/previous over an ordered target set. A current item the set doesn't contain
 * enters at its start/end. A target equal to the current item is downgraded to
 * null, so a press never re-tunes the stream the listener is already on. */
private fun cycle(list: List<String>, current: String?, press: RemotePress): String? {
    if (list.isEmpty()) return null
    // A null or unlisted current gives -1 and takes the entry branch.
    val at = list.indexOf(current)
    val target = if (at < 0) {
        if (press == RemotePress.NEXT) list.first() else list.last()
    } else if (press == RemotePress.NEXT) {
        // Wraps past the end: index 2 of 3 gives index 0.
        list[(at + 1) % list.size]
    } else {
        // Adding size keeps the dividend non-negative: index 0 of 3 gives (0 - 1 + 3) % 3 = 2, the
        // last item.
        list[(at - 1 + list.size) % list.size]
    }
    // A one-item list holding the current station wraps to itself ([a] with current a gives a), so
    // the press resolves to null.
    return if (target == current) null else target
}

private fun podcast(press: RemotePress, c: RemoteContext): RemoteAction = when (c.settings.podcast) {
    RemotePodcast.SKIP -> skip(press)
    RemotePodcast.EPISODE -> item(press, c)
    RemotePodcast.CHAPTER -> when {
        // No chapters to land on — skip instead.
        c.chapters.isEmpty() -> skip(press)
        // Only NEXT falls back to skip when no later chapter exists; PREVIOUS always seeks to
        // previousChapterStart.
        press == RemotePress.NEXT ->
            nextChapterStart(c.chapters, c.positionMs)?.let(RemoteAction::SeekTo) ?: skip(press)
        else -> RemoteAction.SeekTo(previousChapterStart(c.chapters, c.positionMs))
    }
}

private fun book(press: RemotePress, c: RemoteContext): RemoteAction = when (c.settings.book) {
    RemoteBook.SKIP -> skip(press)
    RemoteBook.CHAPTER -> item(press, c)
}

/** Item moves: NEXT → next item (None at the end, no skip fallback); PREVIOUS →
 * previous item when within the first 3 s and one exists, else restart. */
private fun item(press: RemotePress, c: RemoteContext): RemoteAction = when {
    press == RemotePress.NEXT ->
        if (c.hasNext) RemoteAction.NextItem else RemoteAction.None
    // Only over 3 s restarts; at exactly 3000 ms with a previous item, PREVIOUS still goes back.
    // With no previous item it always restarts.
    c.positionMs > 3_000L || !c.hasPrevious -> RemoteAction.SeekTo(0L)
    else -> RemoteAction.PreviousItem
}
