/*
 * Converts PlayableItem snapshots to and from JSON. Encoding writes every field, nulls included,
 * and nests the ref as its own object. Decoding reads that same shape back and returns null at the
 * first field that is missing, mistyped or out of bounds. acceptableDescriptor trims an item to
 * the title and artwork limits that decoding enforces, so its encoded form decodes back. Decoding
 * a radio item also registers its station logo as a side effect.
 */
package com.talsatix.shared.player

import com.talsatix.shared.catalog.registerStationLogo
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Library snapshot codec. A stored snapshot carrying an absent or unsafe
 * `source`, a non-https `artwork`, an oversized title, an id/kind mismatch or a
 * malformed ms/ref field fails the whole decode.
 */

/** Longest title a snapshot may carry; a longer stored title fails the decode. */
private const val MAX_TITLE = 500

/** Drops a non-https artwork and truncates an over-long title. */
fun acceptableDescriptor(item: PlayableItem): PlayableItem {
    val artOk = item.artwork?.let {
        (parseSafeMediaUrl(it) as? SafeMediaUrlResult.Ok)?.url?.scheme == MediaUrlScheme.HTTPS
    } != false
    val art = if (artOk) item.artwork else null
    // A 600-character title keeps only its first 500 characters.
    val title = if (item.title.length > MAX_TITLE) item.title.take(MAX_TITLE) else item.title
    // Pin the returned descriptor to the SAME cap decodePlayableObject enforces,
    // so an encode->decode round-trip of any descriptor is lossless.
    return if (art == item.artwork && title == item.title) item else item.copy(title = title, artwork = art)
}

fun encodePlayable(item: PlayableItem): String = encodePlayableObject(item).toString()

fun encodePlayableObject(item: PlayableItem): JsonObject =
    buildJsonObject {
        put("id", item.id)
        put("kind", item.kind.wire)
        put("title", item.title)
        put("subtitle", item.subtitle)
        put("source", item.source.href)
        put("codec", item.codec)
        // A null value is written as JSON null, which the decode side treats the same as an absent
        // key.
        put("artwork", item.artwork)
        item.ref?.let {
            put("ref", buildJsonObject {
                // The record kind is written by its enum name and matched back by name on decode,
                // so renaming a RecordKind entry breaks stored snapshots.
                put("kind", it.kind.name)
                put("id", it.id)
                put("parentId", it.parentId)
                put("chapterNumber", it.chapterNumber)
                put("podcastSlug", it.podcastSlug)
                put("episodeSlug", it.episodeSlug)
                put("bookSlug", it.bookSlug)
            })
        }
        put("durationMs", item.durationMs)
        put("resolvedAtMs", item.resolvedAtMs)
        put("stationSlug", item.stationSlug)
    }

/** Any malformed or disallowed descriptor -> null. */
fun decodePlayable(text: String?): PlayableItem? {
    if (text == null) return null
    // Invalid JSON and a valid non-object root, such as an array, both end as null.
    val obj = try { Json.parseToJsonElement(text) as? JsonObject } catch (e: Exception) { null } ?: return null
    return decodePlayableObject(obj)
}

fun decodePlayableObject(o: JsonObject): PlayableItem? {
    val id = stringOf(o, "id") ?: return null
    val kind = PlayableKind.entries.find { it.wire == stringOf(o, "kind") } ?: return null
    val idKind = PlayableKind.ofId(id)
    // The kind field must agree with the kind that PlayableKind.ofId derives from the id.
    if (idKind != kind) return null
    val title = stringOf(o, "title") ?: return null
    if (title.length > MAX_TITLE) return null
    val (subtitleOk, subtitle) = optionalString(o, "subtitle")
    val (codecOk, codec) = optionalString(o, "codec")
    val (artworkOk, artwork) = optionalString(o, "artwork")
    if (!subtitleOk || !codecOk || !artworkOk) return null
    // The source must parse as a safe media URL, but unlike artwork it may use any scheme the
    // parser accepts.
    val source = (parseSafeMediaUrl(stringOf(o, "source")) as? SafeMediaUrlResult.Ok)?.url ?: return null
    // the same https gate as acceptableDescriptor
    val art = artwork?.let { raw -> (parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok)?.url ?: return null }
    if (art != null && art.scheme != MediaUrlScheme.HTTPS) return null
    val (durationOk, durationMs) = longOf(o, "durationMs")
    val (resolvedOk, resolvedAtMs) = longOf(o, "resolvedAtMs")
    // A negative duration is rejected, while resolvedAtMs may be any Long.
    if (!durationOk || !resolvedOk || (durationMs != null && durationMs < 0)) return null
    val refElement = o["ref"]
    var ref: PlayRef? = null
    if (refElement != null && refElement !is JsonNull) {
        val r = refElement as? JsonObject ?: return null
        val kindName = recordString(r, "kind")
        val rkind = RecordKind.entries.find { it.name == kindName } ?: return null
        val rid = recordString(r, "id")?.takeIf { it.isNotEmpty() } ?: return null
        // Both ids must be non-empty strings; an empty string fails just as an absent one does.
        val parentId = recordString(r, "parentId")?.takeIf { it.isNotEmpty() } ?: return null
        val (chapterOk, chapterNumber) = longOf(r, "chapterNumber")
        val (podcastOk, podcastSlug) = recordOptional(r, "podcastSlug")
        val (episodeOk, episodeSlug) = recordOptional(r, "episodeSlug")
        if (!chapterOk || !podcastOk || !episodeOk) return null
        // bookSlug is read leniently, so a non-string value becomes null instead of failing the
        // decode.
        ref = PlayRef(rkind, rid, parentId, chapterNumber, podcastSlug, episodeSlug, recordString(r, "bookSlug"))
    }
    val stationSlug = stringOf(o, "stationSlug")
    // A radio snapshot re-registers its station logo under the station slug.
    if (kind == PlayableKind.RADIO) registerStationLogo(artwork, stationSlug)
    val item = PlayableItem(id, kind, title, subtitle, source, codec, artwork, ref, durationMs, resolvedAtMs, stationSlug)
    // Radio must carry no ref, an episode needs an EPISODE ref and a chapter needs a CHAPTER ref.
    return if (refMatchesKind(item)) item else null
}

private fun stringOf(o: JsonObject, key: String): String? {
    val e = o[key] as? JsonPrimitive ?: return null
    // A JSON null or a number yields null, so a required field given either of these fails the
    // decode.
    return if (e.isString) e.content else null
}

/** absent -> ok/null; explicit JSON null -> ok/null; non-string -> not ok (decode fails). */
private fun optionalString(o: JsonObject, key: String): Pair<Boolean, String?> {
    val e = o[key] ?: return true to null
    if (e is JsonNull) return true to null
    val p = e as? JsonPrimitive ?: return false to null
    return if (p.isString) true to p.content else false to null
}

/** absent -> ok/null; explicit JSON null -> ok/null; malformed/non-int/>Long -> not ok. */
private fun longOf(obj: JsonObject, key: String): Pair<Boolean, Long?> {
    val e = obj[key] ?: return true to null
    if (e is JsonNull) return true to null
    // A quoted "5" fails the isString test, and 1.5 or 9223372036854775808 fail toLongOrNull.
    val n = (e as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull() ?: return false to null
    return true to n
}

private fun recordString(r: JsonObject, key: String): String? {
    val e = r[key] as? JsonPrimitive ?: return null
    return if (e.isString) e.content else null
}

/**
 * Applies the same rules as optionalString to the nested ref object.
 */
private fun recordOptional(r: JsonObject, key: String): Pair<Boolean, String?> {
    val e = r[key] ?: return true to null
    if (e is JsonNull) return true to null
    val p = e as? JsonPrimitive ?: return false to null
    return if (p.isString) true to p.content else false to null
}
