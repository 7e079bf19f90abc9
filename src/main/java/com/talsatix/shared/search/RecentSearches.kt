package com.talsatix.shared.search

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Recent-search history: a bounded, de-duplicated, JSON-encoded list of
 * queries. Decoding re-checks every entry with [normalizeQuery] and drops
 * anything unusable.
 */
/** Setting key holding the JSON array. */
const val RECENT_SETTING = "search.recent"

/** Maximum number of remembered searches. */
const val RECENT_LIMIT = 6

/**
 * True when [q] is at most 100 characters long and normalizes to an OK or
 * SHORT query.
 */
private fun usable(q: String): Boolean {
    // The length cap runs first, so over-long strings never reach normalizeQuery.
    if (q.length > SUGGEST_MAX) return false
    val status = normalizeQuery(q).status
    // SHORT queries are still remembered; only EMPTY and INVALID are dropped.
    return status == QueryStatus.OK || status == QueryStatus.SHORT
}

/**
 * Keeps only [usable] strings, de-duplicated (first occurrence wins),
 * bounded to [RECENT_LIMIT].
 */
private fun sanitize(raw: List<String>): List<String> {
    val out = LinkedHashSet<String>() // preserves first-seen order, dedups
    for (s in raw) {
        if (!usable(s)) continue
        out.add(s) // LinkedHashSet.add is a no-op if already present
        // Duplicates don't grow the set, so later unique entries can still fill it; seven distinct
        // usable inputs keep the first six.
        if (out.size == RECENT_LIMIT) break
    }
    return out.toList()
}

/**
 * Decodes a stored JSON-array value into the sanitized recent list. Tolerant
 * of null/corrupt/non-array JSON: returns `emptyList()`; non-string elements
 * are skipped.
 */
fun decodeRecent(raw: String?): List<String> {
    if (raw == null) return emptyList()
    // Malformed JSON and valid non-array JSON both end in an empty list instead of an exception.
    val array = try {
        Json.parseToJsonElement(raw) as? JsonArray
    } catch (e: Exception) {
        null
    } ?: return emptyList()
    // Only JSON strings survive; numbers, booleans, null, objects and nested arrays are skipped.
    val strings = array.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    return sanitize(strings)
}

/**
 * Serializes [list] to the stored JSON array, sanitizing it first so the
 * encoded value is always a valid, bounded, de-duplicated list.
 */
fun encodeRecent(list: List<String>): String =
    JsonArray(sanitize(list).map { JsonPrimitive(it) }).toString()

/**
 * New recency order after remembering [query]. Unusable input only
 * sanitizes [prev]; otherwise [query] moves to the front, de-duplicated
 * against prior entries by exact string, bounded to [RECENT_LIMIT].
 */
fun rememberRecent(prev: List<String>, query: String): List<String> =
    if (!usable(query)) sanitize(prev)
    else sanitize(listOf(query) + prev.filterNot { it == query })
