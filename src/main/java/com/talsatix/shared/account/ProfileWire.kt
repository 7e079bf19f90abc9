package com.talsatix.shared.account

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads the profile-page and error response bodies. */
object ProfileWire {

    /**
     * The profile in the page's `identity` object, or null when the body
     * is unreadable or has no such object. `avatarUrl` falls back to the
     * page-level value when the identity has none.
     */
    fun decodeIdentity(body: String): Profile? {
        val root = parse(body) ?: return null
        // A missing or non-object `identity` gives null, so a 200 with such a body maps to
        // Done(null).
        val identity = root["identity"] as? JsonObject ?: return null
        // Read from the page root and used only when the identity's own value reads as null.
        val pageAvatar = text(root, "avatarUrl")
        return Profile(
            username = text(identity, "username"),
            name = text(identity, "name"),
            bio = text(identity, "bio"),
            avatarUrl = text(identity, "avatarUrl") ?: pageAvatar,
            location = text(identity, "location"),
            website = text(identity, "website"),
            joinedAt = text(identity, "joinedAt"),
        )
    }

    /** False only when the page's `authenticated` flag reads "false"; an
     *  absent or unreadable flag or body counts as signed in. */
    fun authenticated(body: String): Boolean {
        val root = parse(body) ?: return true
        // `content` turns both JSON false and the string "false" into "false", so either one signs
        // the user out.
        val flag = (root["authenticated"] as? JsonPrimitive)?.content
        return when (flag) {
            "false" -> false
            "true", null -> true
            else -> true
        }
    }

    /**
     * Only a string `error` counts, so a numeric code reads as null.
     */
    fun errorCode(body: String): String? =
        parse(body)?.let { text(it, "error") }

    /** The `nextChangeAt` field: when the username may next change. */
    fun nextChangeAt(body: String): String? =
        parse(body)?.let { text(it, "nextChangeAt") }

    private fun parse(body: String): JsonObject? = try {
        // A body that is valid JSON but an array or a bare value also gives null.
        Json.parseToJsonElement(body) as? JsonObject
    } catch (_: Exception) {
        null // unreadable body: the caller treats it as "unknown"
    }

    /** A string field's value. Absent, null and non-string values all
     *  read as null. */
    private fun text(o: JsonObject, key: String): String? {
        val e = o[key] ?: return null
        if (e is JsonNull) return null
        val p = e as? JsonPrimitive ?: return null
        // Numbers and booleans return null, not their text.
        return if (p.isString) p.content else null
    }
}
