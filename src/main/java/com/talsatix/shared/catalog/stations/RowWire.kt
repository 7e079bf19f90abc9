/*
 * Decodes the station catalog's JSON lines into CatalogRow values. parseObject accepts text only
 * when it parses to a JSON object and returns null otherwise. parseRow then reads each field by
 * name with a type check, so a value of the wrong JSON type counts as missing. A missing required
 * field drops the whole row, while a missing optional field becomes null or a default.
 */
package com.talsatix.shared.catalog.stations

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Wire form of the catalogue's snapshot lines and delta upserts: one JSON object per station whose
 * keys are the [CatalogRow] field names.
 */
internal object RowWire {
    /** One JSON object, or null when [text] is not one. */
    fun parseObject(text: String): JsonObject? =
        try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null }

    /** The station row of [o], or null when `id`, `slug`, `name`, `stream` or `v` is missing. */
    fun parseRow(o: JsonObject): CatalogRow? {
        // Only string primitives count, so a numeric `"id": 5` or a JSON null reads as absent.
        fun text(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Only non-string primitives count, so a quoted number such as `"42"` for bitrate reads as
        // absent.
        fun num(k: String) = (o[k] as? JsonPrimitive)?.takeIf { !it.isString }
        // An empty id rejects the row, whereas an empty slug, name or stream is kept. Listeners
        // default to 0, recOptOut to false, and rb keeps only the string entries of an array,
        // becoming empty otherwise.
        return CatalogRow(
            id = text("id")?.takeIf { it.isNotEmpty() } ?: return null,
            slug = text("slug") ?: return null,
            name = text("name") ?: return null,
            stream = text("stream") ?: return null,
            logo = text("logo"),
            logoV = text("logoV"),
            genre = text("genre"),
            country = text("country"),
            cc = text("cc"),
            language = text("language"),
            state = text("state"),
            city = text("city"),
            callSign = text("callSign"),
            frequency = text("frequency"),
            lat = num("lat")?.doubleOrNull,
            lon = num("lon")?.doubleOrNull,
            bitrate = num("bitrate")?.longOrNull?.toInt(),
            codec = text("codec"),
            listeners = num("listeners")?.longOrNull?.toInt() ?: 0,
            recOptOut = num("recOptOut")?.booleanOrNull ?: false,
            rb = (o["rb"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.orEmpty(),
            v = num("v")?.longOrNull ?: return null,
        )
    }
}
