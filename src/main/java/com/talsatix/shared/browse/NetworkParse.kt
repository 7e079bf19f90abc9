package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.catalogData
import com.talsatix.shared.catalog.catalogGet
import com.talsatix.shared.catalog.int
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.podcast
import com.talsatix.shared.catalog.rows
import com.talsatix.shared.catalog.text
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.pathSegment
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ---- Network pure logic ------------
//
// The client derives the publisher SLUG locally from the shown author, so a tap can fetch the page
// without waiting for the feed to reveal the publisher. Slugs are [a-z0-9-] only — always path-safe.

/** Hard cap on a derived slug. */
const val NETWORK_SLUG_MAX = 120

/**
 * Derive a network's slug from a display author (lowercase, runs of non-[a-z0-9] -> one '-', no
 * leading/trailing '-'). Null when the author has no slug content (null/blank, or pure punctuation
 * like "!!!" -> ""), or when the slug is longer than [NETWORK_SLUG_MAX].
 */
fun networkSlug(author: String?): String? {
    if (author.isNullOrBlank()) return null
    val out = StringBuilder()
    var dash = false

    // 'İ' (U+0130) is mapped to a plain 'i' first, since its root lowercase carries a combining dot.
    for (ch in author.replace('\u0130', 'i').lowercase(Locale.ROOT)) {
        if (ch in 'a'..'z' || ch in '0'..'9') {
            // A separator is written only before the next kept character, and only once something
            // is already kept, so leading and trailing runs never produce a '-'. For example, "
            // The Daily! Show " gives "the-daily-show".
            if (dash && out.isNotEmpty()) out.append('-')
            dash = false
            out.append(ch)
        } else {
            dash = true // run of other chars -> one '-', a leading/trailing run dropped
        }
    }
    val s = out.toString()
    // An over-length slug is rejected rather than truncated, so two long authors cannot collide on
    // one shortened slug.
    return if (s.isEmpty() || s.length > NETWORK_SLUG_MAX) null else s
}

/**
 * The per-network store key, keyed on the lowercased SLUG.
 */
fun networkKey(slug: String): String = "network.${slug.lowercase(Locale.ROOT)}.page"

/**
 * The sync request for a network's page by SLUG. Returns null for an empty or oversize slug, or one
 * with characters outside [a-z0-9_-].
 */
fun networkRequest(slug: String, etag: String? = null): SyncRequest? {
    if (slug.isEmpty() || slug.length > NETWORK_SLUG_MAX) return null
    // Bound the slug to the allowed charset before it reaches the URL template.
    if (!slug.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return null
    return catalogGet("/api/v2/podcast-publishers/${pathSegment(slug)}/page", etag)
}

/** Parse a 200 network-page body into a [NetworkPage], or null on an invalid/malformed body. */
fun parseNetworkPage(body: String, origin: String): NetworkPage? {
    // A wrapped body goes through catalogData; otherwise fall back to the bare root object when it
    // does not carry a "success" key.
    val d = catalogData(body) ?: bareObject(body) ?: return null
    // Anything but the exact string "ok", including a missing status, rejects the whole page.
    if (d.text("status") != "ok") return null
    val p = d.obj("publisher") ?: return null
    val slug = p.text("slug") ?: return null
    val name = p.text("name") ?: return null
    val shows = d.rows("shows").mapNotNull { podcast(it, origin) }
    // When showCount is absent, the count of shows that parsed is used instead, so rows dropped by
    // podcast() are not counted. A negative count is clamped to 0.
    val showCount = p.int("showCount")?.coerceAtLeast(0) ?: shows.size
    val episodeCount = p.int("episodeCount")?.coerceAtLeast(0)
    val websiteHost = p.obj("website")?.text("host")
    // A category missing its name or slug is dropped, and a missing count becomes 0.
    val categories = p.rows("categories").mapNotNull { c ->
        val catName = c.text("name") ?: return@mapNotNull null
        val catSlug = c.text("slug") ?: return@mapNotNull null
        NetworkCategory(name = catName, slug = catSlug, count = c.int("count")?.coerceAtLeast(0) ?: 0)
    }
    // `truncated` counts only as the unquoted JSON literal `true`; a quoted string is rejected.
    val truncated = (p["truncated"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"
    return NetworkPage(slug, name, showCount, episodeCount, websiteHost, categories, shows, truncated)
}

/**
 * Decode a bare (non-`{"success":…}`) response object, or null. Returns null when the body does not
 * parse to an object or when the root carries a "success" key.
 */
private fun bareObject(body: String): JsonObject? {
    val root = try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return null
    // A root with a "success" key is a wrapped body that catalogData rejected, so it is not read
    // again as a bare page.
    return if (root.containsKey("success")) null else root
}
