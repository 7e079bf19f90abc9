package com.talsatix.shared.widget

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The versioned JSON encoding of [WidgetSnapshot].
 *
 * A stored value whose `v` is not [VERSION], or one that fails to decode, decodes as `null`. Hand-written explicit DTOs (not derived `@Serializable`) keep the field names and drops visible.
 */
object WidgetJson {
    /** The wire version. Any other value decodes as no data. */
    const val VERSION = 1

    /** Upper bound on tiles. */
    const val MAX_TILES = 8

    /**
     * Ignores unknown keys, so additive fields within the same [VERSION] still decode.
     */
    private val parser = Json { ignoreUnknownKeys = true }

    fun encode(s: WidgetSnapshot): String = buildJsonObject {
        // Writes the snapshot's own `v`, so a snapshot whose `v` is not VERSION encodes but will
        // not decode.
        put("v", s.v)
        put("writtenAtMs", s.writtenAtMs)
        put("locale", s.locale)
        // Optional fields are omitted rather than written as JSON null; on decode, absence reads
        // back as null.
        s.now?.let { put("now", nowObject(it)) }
        put("favourites", JsonArray(s.favourites.map(::tileObject)))
        put("recents", JsonArray(s.recents.map(::tileObject)))
        put("upNextCount", s.upNextCount)
        put("labels", labelsObject(s.labels))
    }.toString()

    /**
     * A bare JSON ARRAY of [ItemTile] (the same DTO as the snapshot's tile lists), without a `v` field.
     */
    fun encodeTiles(tiles: List<ItemTile>): String =
        JsonArray(tiles.map(::tileObject)).toString()

    /**
     * Decode [text]; `null` unless it is a complete, well-formed, correct-version snapshot.
     */
    fun decode(text: String): WidgetSnapshot? = try {
        val o = parser.parseToJsonElement(text) as? JsonObject
        // The version is checked before any other field, so a missing or different `v` rejects the
        // text without reading the rest.
        if (o == null || o.int("v") != VERSION) null else snapshot(o)
    } catch (e: Exception) {
        // Malformed JSON throws during parsing; every failure maps to no data.
        null
    }

    private fun snapshot(o: JsonObject): WidgetSnapshot? {
        val writtenAtMs = o.long("writtenAtMs") ?: return null
        val locale = o.str("locale") ?: return null
        // A missing or non-object `now` means nothing is playing, but an object with a bad
        // required field rejects the whole snapshot through the non-local return.
        val now = (o["now"] as? JsonObject)?.let { obj -> nowOf(obj) ?: return null }
        val favourites = tiles(o["favourites"]) ?: return null
        val recents = tiles(o["recents"]) ?: return null
        val upNextCount = o.int("upNextCount") ?: return null
        // Labels are required: a missing or non-object `labels` rejects the snapshot.
        val labels = (o["labels"] as? JsonObject)?.let { obj -> labelsOf(obj) ?: return null }
            ?: return null
        return WidgetSnapshot(VERSION, writtenAtMs, locale, now, favourites, recents, upNextCount, labels)
    }

    private fun nowObject(n: NowCard) = buildJsonObject {
        put("playId", n.playId); put("kind", n.kind); put("title", n.title)
        n.subtitle?.let { put("subtitle", it) }
        put("playing", n.playing); put("live", n.live)
        n.art?.let { put("art", it) }
        n.positionMs?.let { put("positionMs", it) }
        n.positionAtMs?.let { put("positionAtMs", it) }
        n.durationMs?.let { put("durationMs", it) }
    }

    private fun nowOf(o: JsonObject): NowCard? {
        return NowCard(
        playId = o.str("playId") ?: return null,
        kind = o.str("kind") ?: return null,
        title = o.str("title") ?: return null,
        subtitle = o.str("subtitle"),
        playing = o.bool("playing") ?: return null,
        live = o.bool("live") ?: return null,
        art = o.str("art"),
        positionMs = o.long("positionMs"),
        positionAtMs = o.long("positionAtMs"),
        durationMs = o.long("durationMs"),
    )
    }

    private fun tileObject(t: ItemTile) = buildJsonObject {
        put("playId", t.playId); put("kind", t.kind); put("title", t.title)
        t.art?.let { put("art", it) }
    }

    private fun tiles(e: JsonElement?): List<ItemTile>? {
        val a = e as? JsonArray ?: return null
        // The `return null` inside `map` leaves `tiles` itself, so one malformed tile rejects the
        // whole list and therefore the snapshot.
        return a.map { x ->
            val o = x as? JsonObject ?: return null
            ItemTile(
                o.str("playId") ?: return null,
                o.str("kind") ?: return null,
                o.str("title") ?: return null,
                o.str("art"),
            )
        }
    }

    private fun labelsObject(l: WidgetLabels) = buildJsonObject {
        put("nothingPlaying", l.nothingPlaying); put("live", l.live)
        put("favourites", l.favourites); put("recents", l.recents)
        put("upNext", l.upNext); put("openApp", l.openApp)
        put("play", l.play); put("pause", l.pause)
    }

    private fun labelsOf(o: JsonObject): WidgetLabels? {
        return WidgetLabels(
        nothingPlaying = o.str("nothingPlaying") ?: return null,
        live = o.str("live") ?: return null,
        favourites = o.str("favourites") ?: return null,
        recents = o.str("recents") ?: return null,
        upNext = o.str("upNext") ?: return null,
        openApp = o.str("openApp") ?: return null,
        play = o.str("play") ?: return null,
        pause = o.str("pause") ?: return null,
    )
    }

    // Typed field reads: a missing field or one of the wrong type yields null instead of throwing.
    private fun JsonObject.str(k: String): String? {
        val p = this[k] as? JsonPrimitive ?: return null
        // Only JSON strings count: a number or boolean here reads as missing, and JSON `null`
        // yields null.
        return if (p.isString) p.contentOrNull else null
    }
    /**
     * Unlike `str`, these parse the primitive's content, so a quoted number such as "1" still
     * reads as 1; a value outside the `Int` range reads as null.
     */
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
}
