package com.talsatix.shared.auth

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * A stored-account map as a flat JSON object of string fields.
 */
object AccountJson {
    /** Encode the map as a JSON object of string values. */
    fun write(values: Map<String, String?>): String = buildJsonObject {
        // Every value is written as a JSON string, so read accepts anything write produced.
        values.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
    }.toString()

    /** Parse back to a full-fidelity map; null when the blob is not a JSON
     *  object of all-string fields. */
    fun read(text: String): Map<String, String>? {
        // A body that is not an object, such as an array, also yields null.
        val root = try {
            Json.parseToJsonElement(text)
        } catch (_: SerializationException) {
            return null
        } as? JsonObject ?: return null
        val out = mutableMapOf<String, String>()
        // A return null inside this lambda exits read itself, so one bad field rejects the whole
        // blob. Dropped nulls can also make the result smaller than the parsed object.
        root.forEach { (k, v) ->
            if (v is JsonNull) return@forEach // null == absent
            val p = v as? JsonPrimitive ?: return null // a nested object → corrupt
            if (!p.isString) return null // a number/bool → corrupt
            out[k] = p.content
        }
        return out
    }
}
