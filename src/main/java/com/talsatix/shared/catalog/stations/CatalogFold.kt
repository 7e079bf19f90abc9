package com.talsatix.shared.catalog.stations

import com.talsatix.shared.transcript.nfdFirst

/**
 * The index fold: diacritics stripped via [nfdFirst], lowercase, only letters,
 * digits and single spaces kept.
 */
object CatalogFold {
    fun fold(text: String): String {
        val out = StringBuilder(text.length)
        // Starting in a gap drops leading separators, and any run of non-alphanumerics collapses
        // to one space.
        var gap = true
        for (i in text.indices) {
            val c = nfdFirst(text[i]).lowercaseChar()
            if (c.isLetterOrDigit()) {
                out.append(c)
                gap = false
            } else if (!gap) {
                out.append(' ')
                gap = true
            }
        }
        // At most one trailing space can remain, so "  Rádio-FM!" becomes "radio fm".
        if (out.isNotEmpty() && out[out.length - 1] == ' ') out.setLength(out.length - 1)
        return out.toString()
    }

    /** The words of a query after the fold, at most the first eight. */
    fun words(query: String): List<String> =
        fold(query).split(' ').filter { it.isNotEmpty() }.take(8)

    /** Each word with a trailing `*`, joined by spaces; null when the query has
     *  no words. */
    fun matchOf(query: String): String? {
        val w = words(query)
        // For example, "Rock FM" yields "rock* fm*".
        return if (w.isEmpty()) null else w.joinToString(" ") { "$it*" }
    }

    /** The folded index text of one station row: name, city, state and genre. */
    fun indexText(name: String, city: String?, state: String?, genre: String?): String =
        fold(listOfNotNull(name, city, state, genre).joinToString(" "))
}
