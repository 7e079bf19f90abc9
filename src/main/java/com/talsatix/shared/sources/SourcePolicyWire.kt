/*
 * Keeps a device-wide source policy fresh by combining a local cached copy with a conditional
 * network fetch. The cache stores the raw reply body, its fetch time and its etag as one JSON
 * setting. refresh returns the cached copy while it is inside the refresh window. Otherwise it
 * fetches: a parsable 200 replaces the cache, and a 304 re-stamps the cached entry's time. Any
 * other outcome falls back to the cache. load reads only the cache, and every path re-parses the
 * stored body rather than keeping a parsed object.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Fetches, parses and caches the remote source policy. */
object SourcePolicyWire {
    const val PATH: String = "/api/v2/app/source-policy"
    /**
     * Setting key, stored under AccountId.DEVICE, that holds the text written by encodeStored.
     */
    const val SETTING: String = "sources.policy.v1"

    /** Re-fetch at most every 6h. */
    const val REFRESH_AFTER_MS: Long = 6L * 60 * 60 * 1000

    /**
     * Applied after blanks are dropped and before deduplication, so a resulting set can hold fewer
     * entries than this.
     */
    private const val MAX_LIST = 5_000

    /**
     * Passing the cached etag lets the server answer 304; it is null on the first fetch.
     */
    fun request(etag: String?): SyncRequest =
        SyncRequest(AccountId.DEVICE, "GET", PATH, null, etag, false)

    /**
     * Returns null for unparsable JSON, a non-object root, or a version other than 1. A missing or
     * mistyped row leaves that source out of both maps, and a perMinute value such as 0 or 601 is
     * dropped. When the catalog row or its flag is absent, catalog stays enabled.
     */
    fun parse(body: String, fetchedAtMs: Long): SourcePolicy? {
        val root = (try { Json.parseToJsonElement(body) } catch (e: Exception) { null }) as? JsonObject ?: return null
        if ((root["version"] as? JsonPrimitive)?.intOrNull != 1) return null
        val sources = root["sources"] as? JsonObject
        val enabled = mutableMapOf<Source, Boolean>()
        val perMinute = mutableMapOf<Source, Int>()
        for (source in Source.entries) {
            val row = sources?.get(source.key) as? JsonObject ?: continue
            (row["enabled"] as? JsonPrimitive)?.booleanOrNull?.let { enabled[source] = it }
            val pm = (row["perMinute"] as? JsonPrimitive)?.intOrNull
            if (pm != null && pm in 1..600) perMinute[source] = pm
        }
        val catalogEnabled =
            ((sources?.get("catalog") as? JsonObject)?.get("enabled") as? JsonPrimitive)?.booleanOrNull ?: true
        val deny = root["deny"] as? JsonObject
        return SourcePolicy(
            fetchedAtMs = fetchedAtMs,
            enabled = enabled,
            perMinute = perMinute,
            denyFeedHosts = denyList(deny, "feedHosts"),
            denyStreamHosts = denyList(deny, "streamHosts"),
            denyItunesIds = denyList(deny, "itunesIds"),
            denyRbUuids = denyList(deny, "rbUuids"),
            catalogEnabled = catalogEnabled,
        )
    }

    fun encodeStored(p: StoredPolicy): String = buildJsonObject {
        put("at", p.atMs)
        put("etag", p.etag)
        put("body", p.body)
    }.toString()

    /**
     * Requires a numeric at and a string body. A missing or non-string etag becomes null, which
     * matches the JSON null that encodeStored writes for a null etag.
     */
    fun decodeStored(text: String?): StoredPolicy? {
        if (text == null) return null
        val o = (try { Json.parseToJsonElement(text) } catch (e: Exception) { null }) as? JsonObject ?: return null
        val at = (o["at"] as? JsonPrimitive)?.longOrNull ?: return null
        val body = (o["body"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val etag = (o["etag"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        return StoredPolicy(at, etag, body)
    }

    fun load(store: LocalStore): SourcePolicy? =
        decodeStored(store.setting(AccountId.DEVICE, SETTING))?.let { parse(it.body, it.atMs) }

    fun refresh(store: LocalStore, sync: SyncTransport, nowMs: Long): SourcePolicy? {
        val cached = decodeStored(store.setting(AccountId.DEVICE, SETTING))
        // A negative age fails this range and forces a fetch; for example, atMs 1000 and nowMs 500
        // gives -500.
        if (cached != null && nowMs - cached.atMs in 0 until REFRESH_AFTER_MS) {
            return parse(cached.body, cached.atMs)
        }
        // A transport exception becomes null and is handled like any unmatched answer.
        val answer = try { sync.exchange(request(cached?.etag)) } catch (e: Exception) { null }
        when {
            answer is SyncAnswer.Http && answer.status == 200 ->
                parse(answer.body, nowMs)?.let {
                    store.putSetting(
                        AccountId.DEVICE,
                        SETTING,
                        encodeStored(StoredPolicy(nowMs, answer.etag, answer.body)),
                        notify = false,
                    )
                    return it
                }
            answer is SyncAnswer.Http && answer.status == 304 && cached != null -> {
                // Re-stamping restarts the refresh window without downloading the body again.
                store.putSetting(AccountId.DEVICE, SETTING, encodeStored(cached.copy(atMs = nowMs)), notify = false)
                return parse(cached.body, nowMs)
            }
            else -> Unit
        }
        // The fallback keeps the old atMs, so the next call tries the network again.
        return cached?.let { parse(it.body, it.atMs) }
    }

    /**
     * Entries are trimmed and lowercased, and non-strings and blanks are dropped.
     */
    private fun denyList(deny: JsonObject?, key: String): Set<String> =
        (deny?.get(key) as? JsonArray ?: JsonArray(emptyList()))
            .mapNotNull {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?.trim()?.lowercase()?.takeIf { s -> s.isNotEmpty() }
            }
            .take(MAX_LIST)
            .toSet()
}
