package com.talsatix.shared.sources

import com.talsatix.shared.net.percentEncode
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves guid -> episode_id and slug for unresolved source rows and adopts
 * them for the account.
 *
 * At most 20 shows are started per rolling minute; a 429 stops the run and
 * blocks further runs until its retry-after (default 60 s) has passed. The
 * deadline bounds the whole run. A row whose guid is over 2100 bytes is not
 * requested; it defers a day. A 404 defers every row of the show a day.
 */
class IdentityResolver(
    private val store: LocalStore,
    private val sync: SyncTransport,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
) {
    private val started = ArrayDeque<Long>()
    private var retryAtMs = 0L

    /**
     * Bounded by [deadlineMs]: what does not fit waits for the next call.
     */
    fun run(account: AccountId, deadlineMs: Long): Int {
        // The device account never resolves or adopts anything.
        if (account == AccountId.DEVICE) return 0
        resolveShows(account, deadlineMs)
        return store.adoptSourceEpisodes(account)
    }

    private fun resolveShows(account: AccountId, deadlineMs: Long) {
        if (nowMs() < retryAtMs) return
        // No more than SHOWS_PER_MINUTE can start in one minute, so fetching more shows is
        // pointless.
        val shows = store.unresolvedShows(nowMs(), SHOWS_PER_MINUTE)
        for (showId in shows) {
            val now = nowMs()
            if (now >= deadlineMs || now < retryAtMs) return
            // Rate budget: at most 20 shows started per rolling minute.
            while (started.isNotEmpty() && now - started.first() >= 60_000) started.removeFirst()
            if (started.size >= SHOWS_PER_MINUTE) return
            started.addLast(now)
            // False leaves this show and the rest untouched for a later run.
            if (!resolveShow(account, showId)) return
        }
    }

    /** False means stop the whole run: retained, not failed. */
    private fun resolveShow(account: AccountId, showId: String): Boolean {
        val now = nowMs()
        val rows = store.newestSourceEpisodes(showId)
            .filter { it.episode_id == null && (it.resolve_after_ms ?: 0L) <= now }
        // encodeToByteArray yields UTF-8, so the limit is in bytes, not characters.
        val tooLong = rows.filter { it.guid.encodeToByteArray().size > MAX_GUID_BYTES }
        if (tooLong.isNotEmpty()) {
            // Oversized guids are deferred a day instead of requested.
            store.deferResolve(showId, tooLong.map { it.guid }, now + DAY_MS, false)
        }
        val fit = rows.filter { it.guid.encodeToByteArray().size <= MAX_GUID_BYTES }
        val tries = fit.associate { it.guid to it.resolve_tries.toInt() }
        for (chunk in chunks(showId, tries.keys.toList())) {
            val answer = try {
                sync.exchange(SyncRequest(account, "GET", pathOf(showId, chunk), null, null, true))
            } catch (e: Exception) {
                return false                       // network: retained, not failed
            }
            if (answer !is SyncAnswer.Http) return false
            when (answer.status) {
                200 -> {
                    // A body without a data object stops the run and defers nothing.
                    val (ids, slugs, pending) = parse(answer.body, chunk.toSet()) ?: return false
                    if (ids.isNotEmpty()) store.setEpisodeIds(showId, ids, slugs)
                    // Guids not resolved by this chunk, or still pending, back
                    // off by their try count.
                    val failed = chunk.filterNot { ids.containsKey(it) && it !in pending }
                    // Grouped by try count so each group gets its own delay: 0 tries waits 2 min,
                    // 3 waits 2 h, 4 or more a day.
                    for ((n, group) in failed.groupBy { tries.getValue(it) }) {
                        store.deferResolve(showId, group, nowMs() + backoffMs(n), true)
                    }
                }
                404 -> {
                    // Unknown show: every row of it waits a day.
                    store.deferResolve(showId, tries.keys, nowMs() + DAY_MS, false)
                    return true
                }
                400 -> {
                    // Rejected chunk: log it and defer the chunk a day.
                    log("sources resolve bad_guid")
                    // Only this chunk waits; later chunks are still sent.
                    store.deferResolve(showId, chunk, nowMs() + DAY_MS, false)
                }
                429 -> {
                    // Only a seconds value is honoured; anything else, such as a date, means 60 s.
                    // "0" becomes 1 s and "9999" becomes 3600 s.
                    val after = answer.retryAfter?.trim()?.toLongOrNull()?.coerceIn(1, 3600) ?: 60
                    retryAtMs = nowMs() + after * 1000
                    return false
                }
                else -> return false               // retained, not failed
            }
        }
        return true
    }

    private fun pathOf(showId: String, guids: List<String>): String =
        "$PATH_PREFIX${percentEncode(showId)}$PATH_SUFFIX" +
            guids.joinToString("&") { "guid=${percentEncode(it)}" }

    /** Guids in order, split into chunks of at most MAX_GUIDS within MAX_PATH once percent-encoded. */
    private fun chunks(showId: String, guids: List<String>): List<List<String>> {
        val out = mutableListOf<List<String>>()
        var cur = mutableListOf<String>()
        var len = PATH_PREFIX.length + percentEncode(showId).length + PATH_SUFFIX.length
        for (g in guids) {
            val add = "guid=".length + percentEncode(g).length + if (cur.isEmpty()) 0 else 1
            // A chunk is never empty: a lone guid longer than MAX_PATH still goes out alone. A new
            // chunk counts no leading "&".
            if (cur.isNotEmpty() && (cur.size >= MAX_GUIDS || len + add > MAX_PATH)) {
                out += cur
                cur = mutableListOf()
                len = PATH_PREFIX.length + percentEncode(showId).length + PATH_SUFFIX.length
                len += "guid=".length + percentEncode(g).length
            } else len += add
            cur += g
        }
        if (cur.isNotEmpty()) out += cur
        return out
    }

    /** Reads the `data` object; null when the body does not have one. */
    private fun parse(body: String, asked: Set<String>): Mapped? {
        val data = try {
            (Json.parseToJsonElement(body) as? JsonObject)?.get("data") as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        val ids = parseStrings(data, asked, "ids")
        val pending = (data["pending"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            ?.toSet().orEmpty()
        // Ids for which isSourceLocalId holds are dropped here, so their guids count as unresolved
        // in the caller.
        val ep = ids.filterValues { !isSourceLocalId(it) }
        return Mapped(ep, parseStrings(data, asked, "slugs"), pending)
    }

    private fun parseStrings(
        data: JsonObject,
        asked: Set<String>,
        field: String,
    ): Map<String, String> =
        (data[field] as? JsonObject)?.entries?.mapNotNull { (guid, el) ->
            val value = (el as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
                ?.content?.takeIf { it.isNotBlank() }
            // Entries for guids not asked, and blank or non-string values, are ignored.
            if (guid in asked && value != null) guid to value else null
        }?.toMap().orEmpty()

    private fun backoffMs(tries: Int): Long = when (tries) {
        0 -> 2 * 60_000L
        1 -> 10 * 60_000L
        2 -> 30 * 60_000L
        3 -> 2 * 3_600_000L
        else -> DAY_MS
    }

    private data class Mapped(
        val ids: Map<String, String>,
        val slugs: Map<String, String>,
        val pending: Set<String>,
    )

    private companion object {
        const val PATH_PREFIX = "/api/v2/user/podcasts/"
        const val PATH_SUFFIX = "/episode-ids?"
        const val MAX_GUIDS = 50
        const val MAX_PATH = 8000
        // Guids longer than this in UTF-8 are never requested.
        const val MAX_GUID_BYTES = 2100
        const val SHOWS_PER_MINUTE = 20
        const val DAY_MS = 24 * 3_600_000L
    }
}
