/*
 * Gives each playable kind its id prefix, live flag and audio content, and recovers the kind from
 * an id shaped like prefix:rest.
 */
package com.talsatix.shared.player

enum class PlayableKind(val wire: String, val isLive: Boolean, val audioContent: AudioContent) {
    RADIO("radio", true, AudioContent.MUSIC),
    PODCAST_EPISODE("podcast-episode", false, AudioContent.SPEECH),
    AUDIOBOOK_CHAPTER("audiobook-chapter", false, AudioContent.SPEECH);

    companion object {
        /** Kind parsed from a PlayableItem.id wire prefix. */
        fun ofId(id: String): PlayableKind? {
            val colon = id.indexOf(':')
            // Rejects ids with no colon, a leading colon or a trailing colon, so ":x" and "radio:"
            // both give null.
            if (colon <= 0 || colon == id.length - 1) return null
            val prefix = id.substring(0, colon)
            return entries.firstOrNull { it.wire == prefix }
        }
    }
}
