@file:JvmName("LastPlayedKt")

package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Storage key of the durable snapshot of the last played item.
 */
const val LAST_PLAYED_KEY: String = "playback.last"

/** The snapshot version written by [encodeLastPlayed]. */
private const val VERSION: Int = 2

/**
 * Always writes v2. A null account is stored as JSON null, and the item is nested under "item"
 * rather than at the top level as in v1.
 */
fun encodeLastPlayed(item: PlayableItem, account: String?): String =
    buildJsonObject {
        put("v", VERSION)
        put("account", account)
        put("item", encodePlayableObject(item))
    }.toString()

/**
 * Null for anything unreadable, mis-versioned, or missing a required field — a bad snapshot is never thrown.
 *
 * v1 carries no account and the item sits at the top level; it is accepted only for live items.
 */
fun decodeLastPlayed(text: String?): LastPlayed? {
    if (text == null) return null
    // A parse failure and a non-object top level (array, bare value) both become null instead of
    // throwing.
    val o = try {
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return null
    // Only a numeric `v` counts, so "v":"2" as a string is rejected. The number 2 gives content
    // "2", but 2.0 gives "2.0" and is rejected too.
    val version = (o["v"] as? JsonPrimitive)?.takeUnless { it.isString }?.content
    return when (version) {
        "1" -> decodePlayableObject(o)
            ?.takeIf { it.kind.isLive }
            ?.let { LastPlayed(it, account = null) }

        "2" -> {
            // An absent key and a JSON null both mean no account.
            val accountElement: JsonElement? = o["account"]
            val account = if (accountElement != null && accountElement !is JsonNull) {
                // A present account must be a JSON string.
                if (accountElement !is JsonPrimitive || !accountElement.isString) return null
                AccountId(accountElement.content)
            } else {
                null
            }
            val itemObject = o["item"] as? JsonObject ?: return null
            val item = decodePlayableObject(itemObject) ?: return null
            LastPlayed(item, account)
        }

        else -> null
    }
}
