/*
 * Builds car artwork for an item: a resolved URL when one exists, otherwise a monogram whose
 * accent comes from a hash of the title; also clamps requested pixel sizes.
 */
@file:JvmName("CarArtKt")

package com.talsatix.shared.car

import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.chooseArtworkFor
import java.util.Locale

internal const val CAR_ART_DEFAULT_PX: Int = 512

internal const val CAR_LIST_ART_PT: Int = 44

internal const val CAR_LOGO_PAD_PERCENT: Int = 12

internal fun carArt(
    kind: PlayableKind?,
    artwork: String?,
    title: String,
): CarArt {
    val url =
        if (kind == null) {
            artwork?.takeIf { it.startsWith("https://") }
        } else {
            chooseArtworkFor(kind, null, artwork, null).uri
        }
    return if (url == null) {
        CarArt(url = null, padLogo = false, monogram = monogramOf(title))
    } else {
        // Logo padding is on only for live kinds.
        CarArt(url = url, padLogo = kind?.isLive ?: false, monogram = null)
    }
}

/**
 * For example, null gives 512 and 2000 gives 1024.
 */
internal fun carArtSize(hintPx: Int?): Int =
    (hintPx ?: CAR_ART_DEFAULT_PX).coerceIn(64, 1024)

internal const val CAR_MONOGRAM_ACCENTS: Int = 6

internal fun monogramOf(title: String): CarMonogram {
    val trimmed = title.trim()
    // Tokens with no letter or digit, such as "-", are dropped.
    val words = trimmed.split(Regex("\\s+")).filter { word -> word.any { it.isLetterOrDigit() } }
    // "the daily news" gives "TD"; a title with no letters or digits gives "#".
    val initials =
        words
            .take(2)
            .joinToString("") { word ->
                word.first { it.isLetterOrDigit() }.toString().uppercase(Locale.ROOT)
            }.ifEmpty { "#" }
    // 32-bit FNV-1a over the lower-cased title picks a stable accent.
    var hash = 0x811C9DC5L
    for (ch in trimmed.lowercase(Locale.ROOT)) {
        hash = hash xor ch.code.toLong()
        hash = (hash * 0x01000193L) and 0xFFFFFFFFL
    }
    // The hash stays non-negative within 32 bits, so the accent is 0 to 5.
    return CarMonogram(initials, accent = (hash % CAR_MONOGRAM_ACCENTS).toInt())
}
