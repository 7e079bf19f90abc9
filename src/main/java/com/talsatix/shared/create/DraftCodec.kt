package com.talsatix.shared.create

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The stored JSON shape of an in-progress station draft: a version marker, the
 * draft's `key`, every non-empty [SubmitField] under its [SubmitField.wire]
 * name, and `countryName` when set.
 */

fun encodeDraft(d: StationDraft): String = buildJsonObject {
    put("v", 1)
    put("key", d.key)
    // Empty fields are left out and decode back to the blank default; whitespace-only text is
    // still written.
    for (f in SubmitField.entries) {
        val text = d.value(f)
        if (text.isNotEmpty()) put(f.wire, text)
    }
    // countryName has no SubmitField entry, so it is written on its own.
    if (d.countryName.isNotEmpty()) put("countryName", d.countryName)
}.toString()

/**
 * Restore a stored draft. Returns null for anything that isn't a well-shaped
 * draft (not a JSON object, missing key, or a key outside 12..128 chars).
 */
fun decodeDraft(text: String): StationDraft? {
    // Unparseable text and JSON that isn't an object both give null.
    val obj = try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null } ?: return null
    val key = obj.str("key") ?: return null
    if (key.length !in 12..128) return null

    // Each field is truncated to its submit limit, so an oversized stored
    // value never reaches the form.
    var d = StationDraft(key = key)
    for (f in SubmitField.entries) {
        // A missing or non-primitive field is skipped and stays blank.
        val v = obj.str(f.wire) ?: continue
        d = d.with(f, v.take(submitLimit(f)))
    }
    return d.copy(countryName = (obj.str("countryName") ?: "").take(100))
}

/** The saved submitter name and e-mail. */
fun encodeSubmitter(s: Submitter): String = buildJsonObject {
    put("name", s.name)
    put("email", s.email)
}.toString()

fun decodeSubmitter(text: String): Submitter? {
    val obj = try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null } ?: return null
    // A non-primitive name or email makes jsonPrimitive throw, failing the whole submitter; a
    // missing one reads as empty.
    return try {
        Submitter(
            name = (obj["name"]?.jsonPrimitive?.contentOrNull ?: "").take(SUBMIT_MAX_PERSON),
            email = (obj["email"]?.jsonPrimitive?.contentOrNull ?: "").take(SUBMIT_MAX_EMAIL),
        )
    } catch (_: Exception) {
        null
    }
}

/** Null when the key is missing or not a primitive; a JSON null also reads as null. */
private fun JsonObject.str(name: String): String? =
    try { this[name]?.jsonPrimitive?.contentOrNull } catch (_: Exception) { null }
