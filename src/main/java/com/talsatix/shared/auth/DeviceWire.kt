package com.talsatix.shared.auth

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.isJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The device-exchange wire shape: [exchangeBody], [decodeExchanged], [decodeDeviceAnswer],
 * [errorCode] (`{"error":"<CODE>"}`), and [isRevoked] (`401` + the device-revoked code).
 *
 * Decoding is strict on presence AND type, so a missing/wrong-typed field, a malformed body, or a
 * token that does not parse decodes as null.
 *
 * May DECODE a credential, but never writes one anywhere and never prints it ([Exchanged]'s
 * redacting `toString`).
 */
object DeviceWire {
    /** The exchange request body: `{"code": <code>, "verifier": <verifier>}`. */
    fun exchangeBody(
        code: String,
        verifier: String,
    ): String =
        buildJsonObject {
            put("code", code)
            put("verifier", verifier)
        }.toString()

    /** Decodes a `{"token","device","user"}` body, or null on any shape fault (a missing or
     *  wrong-typed field, malformed JSON, or a token that does not parse). */
    fun decodeExchanged(body: String): Exchanged? {
        val root = parse(body) ?: return null
        // The token is parsed before the other fields, and a token text that DeviceToken.parse
        // rejects nulls the whole decode, so no partial Exchanged is ever built.
        val token = DeviceToken.parse(text(root, "token") ?: return null) ?: return null
        val device = device(obj(root, "device") ?: return null) ?: return null
        val user = owner(obj(root, "user") ?: return null) ?: return null
        return Exchanged(token, device, user)
    }

    /** Decodes a `{"device","user"}` body, or null on a shape fault. */
    fun decodeDeviceAnswer(body: String): DeviceAnswerData? {
        val root = parse(body) ?: return null
        val device = device(obj(root, "device") ?: return null) ?: return null
        val user = owner(obj(root, "user") ?: return null) ?: return null
        return DeviceAnswerData(device, user)
    }

    /** The `{"error":"<CODE>"}` body's code, or null when the answer is not JSON or carries
     *  no `error` string. */
    fun errorCode(answer: SyncAnswer.Http): String? {
        // A non-JSON content type yields null even when the body itself would parse as JSON.
        if (!isJson(answer.contentType)) return null
        return parse(answer.body)?.let { text(it, "error") }
    }

    /** True for a 401 whose error code is `DEVICE_TOKEN_REVOKED`, so an unrelated 401 does not
     *  count as a revocation. */
    fun isRevoked(answer: SyncAnswer.Http): Boolean = answer.status == 401 && errorCode(answer) == "DEVICE_TOKEN_REVOKED"

    private fun parse(body: String): JsonObject? =
        try {
            // Malformed text throws and is caught as null. A well-formed array or bare value also
            // yields null through the cast.
            Json.parseToJsonElement(body) as? JsonObject
        } catch (_: Exception) {
            null
        }

    /**
     * isString rejects numbers, booleans and JSON null, whose content would otherwise come back as
     * text such as "42" or "null".
     */
    private fun text(
        obj: JsonObject,
        key: String,
    ): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun obj(
        obj: JsonObject,
        key: String,
    ): JsonObject? = obj[key] as? JsonObject

    /** A nullable string field: present as JSON null or as a string. */
    private fun nullableText(
        obj: JsonObject,
        key: String,
    ): Boolean = obj[key].let { it is JsonNull || (it is JsonPrimitive && it.isString) }

    private fun device(o: JsonObject): DeviceInfo? {
        // `.content` would also render numbers/booleans as strings — the `isString` guard in [text]
        // keeps every field below strictly typed.
        val id = text(o, "id") ?: return null
        val name = text(o, "name") ?: return null
        val createdAt = text(o, "createdAt") ?: return null
        return DeviceInfo(id, name, createdAt)
    }

    private fun owner(o: JsonObject): DeviceOwner? {
        // This presence check must come before the reads below. text returns null for JSON null,
        // for an absent key and for a wrong type alike, so without it a missing or numeric
        // username would silently decode as null.
        if (!nullableText(o, "username") || !nullableText(o, "displayName") || !nullableText(o, "image")) return null
        val id = text(o, "id") ?: return null
        return DeviceOwner(
            id = id,
            username = text(o, "username"),
            displayName = text(o, "displayName"),
            image = text(o, "image"),
        )
    }
}
