package com.talsatix.shared.player

import com.talsatix.shared.sources.isPersonalId
import com.talsatix.shared.store.RecordKind

/** Id prefix of recording playables. */
const val RECORDING_ID_PREFIX: String = "recording:"

/** Radio carries no ref; demand kinds need a ref of the matching record kind. */
fun PlayableItem.refMatchesKind(): Boolean = when (kind) {
    // Radio is valid only with no ref at all.
    PlayableKind.RADIO -> ref == null
    // A null ref fails here, as its kind is null and never equals EPISODE.
    PlayableKind.PODCAST_EPISODE -> ref?.kind == RecordKind.EPISODE
    PlayableKind.AUDIOBOOK_CHAPTER -> ref?.kind == RecordKind.CHAPTER
}

/** Playable id: the kind's wire prefix followed by the colon-joined parts. */
fun playableId(kind: PlayableKind, vararg parts: String): String =
    kind.wire + ":" + parts.joinToString(":")

/** True for a recording playable ("recording:<id>"). */
fun PlayableItem.isRecording(): Boolean = id.startsWith(RECORDING_ID_PREFIX)

/** True when the item's parent is a personal feed. */
fun PlayableItem.isPrivate(): Boolean = ref?.parentId?.let { isPersonalId(it) } ?: false
