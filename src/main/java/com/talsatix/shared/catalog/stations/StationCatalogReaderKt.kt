@file:JvmName("StationCatalogReaderKt")

package com.talsatix.shared.catalog.stations

/**
 * Caps both the rows read by the genre LIKE scan and the largest byGenre limit, so exact-slug
 * matches beyond it are never seen.
 */
internal const val GENRE_SCAN = 500

/**
 * Genres are a TAG LIST separated by ',', ';', '/' or '|' (e.g.
 * "Top 40, Pop"); each entry is trimmed and empty entries are dropped.
 */
fun genreEntries(raw: String?): List<String> =
    raw.orEmpty().split(',', ';', '/', '|').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Canonical slug of a genre entry: lowercased, every run of characters that
 * are neither letters nor digits becomes '-', and edge dashes are trimmed.
 */
fun genreSlug(name: String): String =
    name.lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), "-")
        .trim('-')

/** The first raw genre entry whose slug is [slug] — the display name of a
 *  facet card (e.g. "Top 40" for top-40). */
fun genreNameOf(raw: String?, slug: String): String? =
    genreEntries(raw).firstOrNull { genreSlug(it) == slug }
