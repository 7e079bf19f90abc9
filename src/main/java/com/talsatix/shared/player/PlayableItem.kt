package com.talsatix.shared.player

import com.talsatix.shared.sources.isPersonalId
import com.talsatix.shared.store.RecordKind

/**
 * A normalized playback descriptor.
 */
data class PlayableItem(
    val id: String,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String?,
    val source: SafeMediaUrl,
    val codec: String? = null,
    val artwork: String? = null,
    val ref: PlayRef? = null,
    val durationMs: Long? = null,
    val resolvedAtMs: Long? = null,
    val stationSlug: String? = null,
)

/** Id prefix of recording playables. */
const val RECORDING_ID_PREFIX: String = "recording:"

/** Radio carries no ref; demand kinds need a ref of the matching record kind. */
fun refMatchesKind(item: PlayableItem): Boolean = when (item.kind) {
    // Radio is valid only with no ref at all.
    PlayableKind.RADIO -> item.ref == null
    // A null ref fails here, as its kind is null and never equals EPISODE.
    PlayableKind.PODCAST_EPISODE -> item.ref?.kind == RecordKind.EPISODE
    PlayableKind.AUDIOBOOK_CHAPTER -> item.ref?.kind == RecordKind.CHAPTER
}

/** Playable id: the kind's wire prefix followed by the colon-joined parts. */
fun playableId(kind: PlayableKind, vararg parts: String): String =
    kind.wire + ":" + parts.joinToString(":")

/** True for a recording playable ("recording:<id>"). */
val PlayableItem.isRecording: Boolean get() = id.startsWith(RECORDING_ID_PREFIX)

/** True when the item's parent is a personal feed. */
fun isPrivate(item: PlayableItem): Boolean = item.ref?.parentId?.let { isPersonalId(it) } ?: false
