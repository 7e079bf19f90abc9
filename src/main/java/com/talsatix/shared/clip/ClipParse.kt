/*
 * Turns a soundbite JSON response into a ClipPage, returning null when the code, the media object,
 * the title or the media title is missing or invalid. parseClip reads flat fields through the
 * catalog helpers and hands nested parts to clipSource (with clipHint per hint row), clipTint and
 * clipPeaks. The playback mode follows from what parsed: a usable source gives VIRTUAL, a media
 * href resolving to an episode screen gives EPISODE, and anything else gives NONE.
 */
package com.talsatix.shared.clip

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import com.talsatix.shared.catalog.whole
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.screenForSitePath
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject

private const val MAX_PEAKS = 120

/**
 * Read GET /api/v2/soundbites/{code} into a [ClipPage]. The `source` object is only read when playback is
 * `virtual`.
 */
fun parseClip(body: String, origin: String): ClipPage? {
    val d = catalogData(body) ?: return null
    // The code must be six lowercase letters or digits, so a value like "AB12cd" rejects the whole
    // page.
    val code = d.text("code")?.takeIf { isClipCode(it) } ?: return null
    val media = d.obj("media") ?: return null
    val parent = media.obj("parent")
    val mediaTarget = media.text("href")?.let { screenForSitePath(it) }
    // A "virtual" playback whose source fails to parse falls through to EPISODE or NONE instead of
    // failing the parse.
    val source = if (d.text("playback") == "virtual") clipSource(d.obj("source")) else null
    val playback = when {
        source != null -> ClipPlayback.VIRTUAL
        mediaTarget is Screen.Episode -> ClipPlayback.EPISODE
        else -> ClipPlayback.NONE
    }
    // A `return null` inside an argument drops the whole page when a title is absent; negative
    // times clamp to 0, and missing ones become 0.
    return ClipPage(
        code = code,
        title = d.text("title") ?: return null,
        quote = d.text("quote"),
        speaker = d.text("speaker"),
        lengthMs = d.whole("durationMs")?.coerceAtLeast(0L) ?: 0L,
        startMs = d.whole("startMs")?.coerceAtLeast(0L) ?: 0L,
        chapter = media.text("kind") == "chapter",
        mediaTitle = media.text("title") ?: return null,
        mediaTarget = mediaTarget,
        parentTitle = parent?.let { it.text("title") },
        parentArtwork = catalogArtwork(parent?.let { it.text("artworkUrl") }, origin),
        parentTarget = parent?.let { it.text("href") }?.let { screenForSitePath(it) },
        playback = playback,
        source = source,
        tint = clipTint(d.text("tintRgb")),
        peaks = clipPeaks(d.text("peaks")),
        outlineUrl = d.text("outlineUrl"),
        explicit = d.flag("explicit"),
    )
}

private fun clipSource(o: JsonObject?): ClipSource? {
    if (o == null) return null
    // Any parseSafeMediaUrl result other than Ok drops the source.
    val url = (parseSafeMediaUrl(o.text("url")) as? SafeMediaUrlResult.Ok)?.url ?: return null
    val startMs = o.whole("startMs")?.takeIf { it >= 0 } ?: return null
    // The end must be strictly after the start, so start 5000 with end 5000 is rejected;
    // refDurationMs is kept only when positive.
    val endMs = o.whole("endMs")?.takeIf { it > startMs } ?: return null
    return ClipSource(
        url = url,
        startMs = startMs,
        endMs = endMs,
        refDurationMs = o.whole("refDurationMs")?.takeIf { it > 0 },
        seekMode = o.text("seekMode"),
        hints = o.rows("hints").mapNotNull(::clipHint),
    )
}

private fun clipHint(o: JsonObject): ClipHint? {
    val durationMs = o.whole("durationMs") ?: return null
    // A hint missing either field is skipped by mapNotNull without discarding the source.
    return ClipHint(durationMs, o.whole("offsetMs") ?: return null)
}

/** Site `#RRGGBB` -> an opaque ARGB tint; anything else -> null (the neutral default). */
fun clipTint(hex: String?): Long? {
    if (hex == null || hex.length != 7 || hex[0] != '#') return null
    val body = hex.substring(1)
    // This explicit digit check rejects a sign, which toLongOrNull(16) would accept, as in
    // "#-12345".
    if (!body.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
    val rgb = body.toLongOrNull(16) ?: return null
    // For example, "#1A2B3C" becomes 0xFF1A2B3C with full alpha.
    return 0xFF000000L or (rgb and 0xFFFFFFL)
}

/** Decode a base64 peaks envelope into unsigned 0..255 bytes, capped at [MAX_PEAKS]; undecodable input -> empty. */
fun clipPeaks(raw: String?): List<Int> {
    if (raw.isNullOrEmpty()) return emptyList()
    val bytes = runCatching {
        // Padding is optional: both padded and unpadded input decode.
        Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(raw)
    }.getOrElse { return emptyList() } // undecodable input -> no peaks
    // Masking turns signed bytes into 0..255, so -1 becomes 255; only the first 120 bytes are
    // kept.
    return bytes.take(MAX_PEAKS).map { it.toInt() and 0xFF }
}
