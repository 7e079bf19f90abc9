package com.talsatix.shared.rating

import com.talsatix.shared.player.cleanStreamTitle

/**
 * Canonical keying of a song by its artist/title parts, plus a bounded cache of what is known
 * about each key. Every play of the same artist/title hits the same entry. Folding is used only
 * for the key; display values stay raw.
 */
class SongKeys(private val capacity: Int = 400) {
    private val map = LinkedHashMap<String, SongKnown>()

    operator fun get(key: String): SongKnown? = map[key]

    /** Store (or refresh) [key], evicting the oldest entries past [capacity]. */
    fun put(key: String, known: SongKnown) {
        // Re-insert at the tail so recent activity survives eviction (LRU by insertion order).
        map.remove(key)
        map[key] = known
        // Evicts from the head, which holds the least recently put key. With capacity 0, every put
        // leaves the map empty.
        while (map.size > capacity) {
            map.remove(map.keys.first())
        }
    }

    fun clear() = map.clear()

    val size: Int get() = map.size

    companion object {
        /** (artist, title) after cleanStreamTitle, or null when either is absent.
         *  Raw-case display values; `keyOf` folds for matching. */
        fun pair(artist: String?, title: String?): Pair<String, String>? {
            // If either part is missing the pair is null, so no key is built from one part alone.
            val a = cleanStreamTitle(artist, "") ?: return null
            val t = cleanStreamTitle(title, "") ?: return null
            return a to t
        }

        /** Canonical key (artist, title), or null when either part is absent. The fold is:
         *  lowercase, trim, collapse inner runs of spaces. No diacritic or punctuation
         *  stripping. */
        fun keyOf(artist: String?, title: String?): String? = pair(artist, title)?.let { (a, t) ->
            fold(a) + SEP + fold(t)
        }

        /**
         * Splits on single spaces and drops empty pieces, so "  Daft  Punk " folds to "daft punk".
         * Tabs inside a part are not collapsed.
         */
        private fun fold(s: String): String =
            s.lowercase().trim().split(' ').filter { it.isNotEmpty() }.joinToString(" ")

        // Separator between the folded artist and title.
        private const val SEP = "\u0000"
    }
}
